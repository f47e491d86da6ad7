package com.altatix.sourceparser.make

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Reads named build targets from a Makefile syntax tree whose `root` has `rule` children.
 * Target names starting with `.` or containing `%` or `$` are skipped.
 */
object MakeTargets {
    const val GRAMMAR = "make"

    fun read(tree: SyntaxTree): List<MakeTarget> {
        val rules = tree.root.children
        return rules.flatMapIndexed { index, node ->
            if (node.kind != "rule") return@flatMapIndexed emptyList()

            val recipe = node.child("recipe")?.children.orEmpty()
                .filter { it.kind == "recipe_line" }
                .map { tree.text(it).trim() }
                .filter { it.isNotEmpty() }

            // Prefer the rule's own "comment" child, else a "comment" sibling ending on the line right above the rule.
            val trailing = node.child("comment")
                ?: rules.getOrNull(index - 1)?.takeIf { it.kind == "comment" && it.endLine == node.startLine - 1 }
            val note = trailing?.let { tree.text(it).trimStart('#', ' ').trim() }?.takeIf { it.isNotEmpty() }

            node.child("targets")?.children.orEmpty()
                .map { tree.text(it).trim() }
                .filter { it.isNotEmpty() && !it.startsWith(".") && !it.contains('%') && !it.contains('$') }
                .map { MakeTarget(it, node.startLine, recipe, note) }
        }
    }
}
