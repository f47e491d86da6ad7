package com.altatix.sourceparser.nox

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Read Nox sessions — decorated functions — from `noxfile`.
 *
 * The rules that tell a Nox session apart:
 *
 *  1. Only `def` functions directly under `decorated_definition` — a class's `@session`
 *     is not a Nox session.
 *  2. `@nox.session` / `@nox_poetry.session` / `@nox_uv.session` are Nox;
 *     `@nox.hookimpl` / `@some.other.session` are not.
 *  3. The session name is the static `name=` string, else the function name.
 *  4. `default` — `default=False` marks an opt-in session (not run by bare `nox`).
 */
object NoxSessions {

    const val GRAMMAR: String = "python"

    /** Module roots whose `.session` attribute counts as a Nox session decorator. */
    private val MODULES = setOf("nox", "nox_poetry", "nox_uv")

    /**
     * Only top-level statements are read; sessions inside `if` blocks or classes are not found.
     */
    fun read(tree: SyntaxTree): List<NoxSession> =
        tree.root.children
            .filter { it.kind == "decorated_definition" }
            .mapNotNull { decorated ->
                // Rule 1: the session is the `function_definition` this decorated
                // definition wraps; class definitions are dropped here.
                val function = decorated.field("definition") ?: return@mapNotNull null
                if (function.kind != "function_definition") return@mapNotNull null

                val decorator = decorated.children.firstOrNull {
                    // Stacked decorators such as `@nox.parametrize` are skipped, and the first Nox
                    // session decorator wins.
                    it.kind == "decorator" && session(tree, it) != null
                } ?: return@mapNotNull null

                // A bare `@nox.session` is not a call, so there are no arguments: the name falls
                // back to the function name and `default` to true.
                val call = session(tree, decorator)
                    ?.takeIf { it.kind == "call" }

                val arguments = call?.field("arguments")?.children.orEmpty()
                val keywords = arguments
                    .filter { it.kind == "keyword_argument" }
                    .associate { keyword ->
                        val name = keyword.field("name") ?: keyword
                        // A repeated keyword keeps its last value, and the value node may be null.
                        tree.text(name).trim() to keyword.field("value")
                    }

                // Rule 3: a static `name=` string wins over the function name.
                val name = keywords["name"]?.let { string(tree, it) }?.takeIf { it.isNotEmpty() }
                    ?: function.field("name")?.let { tree.text(it) }
                    ?: return@mapNotNull null

                NoxSession(
                    name = name,
                    line = decorator.startLine,
                    note = docstring(tree, function),
                    default = keywords["default"]?.let { tree.text(it).trim() != "False" } ?: true,
                )
            }

    /**
     * The decorator's expression if it is a Nox session decorator, or null.
     *
     * Used both to recognise the decorator and to read its arguments, so a decorator that
     * is not a call (bare `@nox.session`) and rule 2's module whitelist fall out of the
     * same walk.
     */
    private fun session(tree: SyntaxTree, decorator: SyntaxNode): SyntaxNode? {
        val expression = decorator.children.firstOrNull { !it.isComment }
            ?: return null
        val callee = if (expression.kind == "call") expression.field("function") ?: return null
        else expression
        return when (callee.kind) {
            "identifier" -> expression.takeIf { tree.text(callee) == "session" }
            "attribute" -> {
                val attribute = callee.field("attribute") ?: return null
                if (tree.text(attribute) != "session") return null
                // Rule 2: `mylib.session` and friends are not Nox.
                if (callee.field("object")?.let(tree::text) !in MODULES) return null
                expression
            }
            else -> null
        }
    }

    /** A plain, interpolation-free string literal's value. */
    private fun string(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.kind != "string") return null
        // f-strings and any interpolation are not a value known before python runs.
        if (node.children.any { it.kind == "interpolation" }) return null

        // No string_content child at all is the empty string "".
        val content = node.children.firstOrNull { it.kind == "string_content" }
        return content?.let { tree.text(it) } ?: ""
    }

    /** The summary line of a docstring — the first non-blank line. */
    private fun docstring(tree: SyntaxTree, function: SyntaxNode): String? {
        val first = function.field("body")?.children
            ?.firstOrNull { !it.isComment }
            ?: return null
        // A docstring is a bare string expression as the body's first statement.
        val literal = if (first.kind == "expression_statement") first.children.singleOrNull()
            ?: return null
        else first
        if (literal.kind != "string") return null
        // A docstring with interpolation gives null; otherwise `"""\n  Run tests.\n"""` gives `Run
        // tests.`.
        return string(tree, literal)
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { it.isNotEmpty() }
    }
}
