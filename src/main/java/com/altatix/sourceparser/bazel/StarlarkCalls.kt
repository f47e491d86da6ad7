package com.altatix.sourceparser.bazel

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Shared Starlark walking. A Starlark call reduces to a function name plus its
 * `key = "literal"` keyword arguments and boolean flags.
 */
object StarlarkCalls {
    /**
     * Top-level statements reduced to their calls, in order: `name(...)` expression calls and
     * `NAME = name(...)` assignments. Other statements do not appear.
     */
    fun top(tree: SyntaxTree): List<StarlarkCall> = tree.root.children.mapNotNull { statement ->
        val target = if (statement.kind == "expression_statement") {
            // An expression statement wraps the call; one holding only comments yields nothing.
            statement.children.firstOrNull { !it.isComment } ?: return@mapNotNull null
        } else {
            statement
        }
        val call = when (target.kind) {
            "call" -> target
            "assignment" -> target.field("right")?.takeIf { it.kind == "call" }
            else -> null
        }
        call?.let { of(tree, it) }
    }

    private fun of(tree: SyntaxTree, call: SyntaxNode): StarlarkCall? {
        val function = call.field("function") ?: return null
        // Only plain or dotted names count, so calls on subscripts or call results are dropped.
        if (function.kind != "identifier" && function.kind != "attribute") return null
        val functionName = tree.text(function)
        // Positional arguments are ignored.
        val arguments = call.field("arguments")?.children.orEmpty()
            .filter { it.kind == "keyword_argument" }
        val stringArguments = mutableMapOf<String, String>()
        val booleanArguments = mutableMapOf<String, Boolean>()
        arguments.forEach { argument ->
            val key = argument.field("name")?.let(tree::text) ?: return@forEach
            val value = argument.field("value") ?: return@forEach
            // True and false literals become flags; other values are kept only if
            // BuildRules.string reduces them. A repeated key keeps its last value.
            when (value.kind) {
                "true" -> booleanArguments[key] = true
                "false" -> booleanArguments[key] = false
                else -> BuildRules.string(tree, value)?.let { stringArguments[key] = it }
            }
        }
        return StarlarkCall(functionName, call.startLine, stringArguments, booleanArguments)
    }
}
