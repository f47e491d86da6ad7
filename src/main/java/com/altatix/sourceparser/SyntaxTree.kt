package com.altatix.sourceparser

/** One parsed file: the root node, the bytes it was parsed from, and the parser's error flag. */
class SyntaxTree(val root: SyntaxNode, val bytes: ByteArray, val hasError: Boolean) {

    /** Source text for a node's byte range, decoded from the bytes the tree was built from. */
    fun text(node: SyntaxNode): String =
        String(
            bytes,
            node.startByte.coerceIn(0, bytes.size),
            (node.endByte - node.startByte).coerceIn(0, bytes.size - node.startByte.coerceIn(0, bytes.size)),
            Charsets.UTF_8,
        )

    /** First line of a node's text, trimmed — for summaries. */
    fun firstLine(node: SyntaxNode, max: Int = 200): String {
        // Empty text, or a range clamped to nothing, yields an empty string.
        val t = text(node).lineSequence().firstOrNull().orEmpty().trim()
        // Longer lines keep max - 1 characters plus an ellipsis; max 200 gives 199 characters and
        // "…".
        return if (t.length > max) t.take(max - 1) + "…" else t
    }
}
