package com.altatix.sourceparser

/**
 * One node of a readable syntax tree, eagerly materialized.
 */
class SyntaxNode(
    /** Grammar node-type name as tree-sitter spells it, e.g. `expression_statement` / `postfix_expression`. */
    val kind: String,
    /** Field this child was reached through, null for un-fielded children. */
    val field: String?,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    /** Tree-sitter's *named* node: a rule, as opposed to a bare token such as `"{"` or `";"`. */
    val isNamed: Boolean = true,
    /** tree-sitter's `is_extra`: a node the grammar accepts anywhere (comments). */
    val isExtra: Boolean = false,
    /** tree-sitter's `is_missing`: a node it synthesised to repair a parse error. */
    val isMissing: Boolean = false,
    /** The grammar's numeric id for this node's kind; `-1` when it is not known. */
    val kindId: Int = -1,
) {
    /**
     * Children are kept in source order, so field() and child() return the earliest match.
     */
    val children: ArrayList<SyntaxNode> = ArrayList(4)

    var parent: SyntaxNode? = null
        private set

    /**
     * This is the only place parent is set, so a node built without add() reports no ancestors.
     */
    fun add(child: SyntaxNode) {
        child.parent = this
        children.add(child)
    }

    /** First child reached through [name], i.e. the node tree-sitter binds to a grammar field. */
    fun field(name: String): SyntaxNode? = children.firstOrNull { it.field == name }

    /** Every child reached through [name] — several nodes share a field, which is how lists are spelled. */
    fun fields(name: String): List<SyntaxNode> = children.filter { it.field == name }

    /** First child whose kind is any of [kinds]. */
    fun child(vararg kinds: String): SyntaxNode? = children.firstOrNull { it.kind in kinds }

    /** First child that is not a comment. */
    fun firstNamed(): SyntaxNode? = children.firstOrNull { !it.isComment }

    /**
     * This is a substring test, so `line_comment` and `block_comment` count too.
     */
    val isComment: Boolean get() = "comment" in kind

    /** Depth-first traversal, this node first. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        // An explicit stack keeps very deep trees from overflowing the call stack.
        val stack = ArrayDeque<SyntaxNode>().apply { addLast(this@SyntaxNode) }
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            // Children are pushed right to left so the leftmost is popped first, which keeps the
            // walk in source order.
            for (index in node.children.indices.reversed()) stack.addLast(node.children[index])
        }
    }

    /**
     * Nearest first and excluding this node; empty for a root.
     */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$kind[$startLine-$endLine]"
}
