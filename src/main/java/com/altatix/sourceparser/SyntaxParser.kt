package com.altatix.sourceparser

import io.xberg.treesitterlanguagepack.Node
import io.xberg.treesitterlanguagepack.TreeCursor
import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack

/**
 * Parses source to syntax trees: the native tree-sitter bridge when loaded, otherwise the
 * Kotlin-bound cursor walk. The parser and every native node and cursor are closed on every
 * path.
 */
internal object SyntaxParser {

    /**
     * Only the fallback walk runs inside ParseLimit here; the native path is called directly.
     */
    fun parse(grammar: String, source: String): SyntaxTree =
        if (NativeTrees.available) {
            NativeTrees.parse(grammar, source)
        } else {
            ParseLimit.run { walkWithBinding(grammar, source) }
        }

    /**
     * Keeps anonymous tokens and marks extras and missing nodes.
     */
    fun parseConcrete(grammar: String, source: String): SyntaxTree =
        ParseLimit.run {
            if (NativeTrees.available) {
                NativeTrees.parse(grammar, source, concrete = true)
            } else {
                // Checked before any parsing, so a source containing NUL fails with
                // IllegalArgumentException.
                require('\u0000' !in source) { "The fallback Tree-sitter binding cannot parse embedded NULs" }
                walkWithBinding(grammar, source, concrete = true)
            }
        }

    internal fun walkWithBinding(
        grammar: String,
        source: String,
        concrete: Boolean = false,
    ): SyntaxTree {
        // Offsets are UTF-8 bytes, the unit tree-sitter's ranges use — never UTF-16 indices.
        val bytes = source.toByteArray(Charsets.UTF_8)
        TreeSitterLanguagePack.getParser(grammar).use { parser ->
            val tree = parser.parse(source)
                .orElseThrow { IllegalStateException("Tree-sitter returned no tree for $grammar") }
            tree.use { t ->
                t.rootNode().use { rootNative ->
                    val hasError = rootNative.hasError()
                    // parent[depth] is the node built at that depth (null for a skipped token) —
                    // reliable for a strictly sequential pre-order walk.
                    val parent = ArrayList<SyntaxNode?>()
                    // Returns null for a skipped token; otherwise attaches the node to the nearest
                    // non-null entry in parent.
                    fun visit(cursor: TreeCursor): SyntaxNode? =
                        cursor.node().use { n ->
                            val named = n.isNamed()
                            // Anonymous tokens are kept only in concrete walks.
                            if (!named && !concrete) {
                                null
                            } else {
                                node(n, cursor.fieldName().orElse(null), concrete, named).also { syntaxNode ->
                                    parent.asReversed().firstNotNullOf { it }.add(syntaxNode)
                                }
                            }
                        }
                    t.walk().use { cursor ->
                        val rootNode = cursor.node().use { node(it, null, concrete, true) }
                        // The root fills parent[0] and is never null, so firstNotNullOf in visit
                        // always finds an owner.
                        parent.add(rootNode)
                        while (true) {
                            // Descending pushes one slot for the new depth.
                            if (cursor.gotoFirstChild()) {
                                parent.add(visit(cursor))
                                continue
                            }
                            if (cursor.gotoNextSibling()) {
                                // A sibling replaces the slot at the current depth instead of
                                // adding one.
                                parent.removeAt(parent.lastIndex); parent.add(visit(cursor)); continue
                            }
                            // Climb one level at a time, dropping a slot each, until an ancestor
                            // has a next sibling; gotoParent failing at the root ends the walk.
                            do {
                                if (!cursor.gotoParent()) return SyntaxTree(rootNode, bytes, hasError)
                                parent.removeAt(parent.lastIndex)
                            } while (!cursor.gotoNextSibling())
                            parent.removeAt(parent.lastIndex); parent.add(visit(cursor))
                        }
                    }
                }
            }
        }
    }

    private fun node(
        node: Node,
        field: String?,
        concrete: Boolean,
        named: Boolean,
    ): SyntaxNode {
        val startPos = node.startPosition()
        val endPos = node.endPosition()
        // kindId is masked to its low 16 bits, so kindId stays within 0..65535.
        return SyntaxNode(
            kind = node.kind(),
            field = field,
            startByte = node.startByte().toInt(),
            endByte = node.endByte().toInt(),
            startLine = startPos.row().toInt() + 1,
            // An end at column 0 closes the previous line, unless the node starts on this line.
            endLine = (endPos.row().toInt() + 1).let {
                // Example: rows 2 to 4 ending at column 0 give lines 3 to 4; an empty node at row
                // 4, column 0 stays on line 5.
                if (endPos.column() == 0L && it > startPos.row().toInt() + 1) it - 1 else it
            },
            isNamed = named,
            // Set only in concrete walks.
            isExtra = concrete && node.isExtra(),
            isMissing = concrete && node.isMissing(),
            kindId = node.kindId() and 0xffff,
        )
    }
}
