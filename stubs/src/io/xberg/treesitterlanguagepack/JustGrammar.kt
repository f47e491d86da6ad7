// Stand-in for the `just` grammar, which no served package provides. It builds only the tree
// JustRecipes reads: top-level `comment` and `recipe` nodes; in a recipe its `attribute` nodes
// (`identifier` and `string` inside), a `recipe_header` with a `name` field and a `parameters` node
// of `parameter` and `variadic_parameter` nodes, and a `recipe_body` of `recipe_line` nodes. Offsets
// are UTF-8 bytes, as in the real trees.
package io.xberg.treesitterlanguagepack

import java.util.Optional

internal object JustGrammar {
    const val NAME = "just"

    private val KINDS = listOf(
        "source_file", "comment", "recipe", "attribute", "identifier", "string", "recipe_header",
        "parameters", "parameter", "variadic_parameter", "recipe_body", "recipe_line",
    )

    private val NAME_START = Regex("@?[A-Za-z_][A-Za-z0-9_-]*")

    fun parser(): Parser = Parser({ source ->
        val bytes = source.toByteArray(Charsets.UTF_8)
        val root = parse(bytes)
        // The byte offset each line starts at, read once for every node's row and column.
        val lineStarts = listOf(0) + bytes.indices.filter { bytes[it] == '\n'.code.toByte() }.map { it + 1 }
        Tree({ node(root, lineStarts) }, { BuiltCursor(root, lineStarts) })
    })

    /** A node of a built tree; every one is named. */
    class Built(val kind: String, val start: Int, val end: Int, val field: String? = null) {
        val children = mutableListOf<Built>()
    }

    private fun parse(bytes: ByteArray): Built {
        val text = String(bytes, Charsets.ISO_8859_1) // one char per byte, so indices are byte offsets
        val lines = mutableListOf<Pair<Int, Int>>()
        var from = 0
        while (from <= text.length) {
            val newline = text.indexOf('\n', from).takeIf { it >= 0 } ?: text.length
            lines += from to from + text.substring(from, newline).trimEnd('\r').length
            from = newline + 1
        }
        val root = Built("source_file", 0, bytes.size)
        val attributes = mutableListOf<Built>()
        var i = 0
        while (i < lines.size) {
            val (start, end) = lines[i++]
            val line = text.substring(start, end)
            when {
                line.isBlank() || line[0].isWhitespace() -> continue
                line.startsWith("#") -> root.children += Built("comment", start, end)
                line.startsWith("[") -> attributes += attribute(text, start, end)
                else -> {
                    val header = header(text, start, end)
                    if (header == null) {
                        attributes.clear()
                        continue
                    }
                    val body = mutableListOf<Built>()
                    while (i < lines.size) {
                        val (lineStart, lineEnd) = lines[i]
                        val content = text.substring(lineStart, lineEnd)
                        if (content.isNotBlank() && !content[0].isWhitespace()) break
                        if (content.isNotBlank()) body += Built("recipe_line", lineStart + content.indexOfFirst { !it.isWhitespace() }, lineEnd)
                        i++
                    }
                    val recipe = Built("recipe", attributes.firstOrNull()?.start ?: start, body.lastOrNull()?.end ?: end)
                    recipe.children += attributes
                    recipe.children += header
                    if (body.isNotEmpty()) recipe.children += Built("recipe_body", body.first().start, body.last().end).also { it.children += body }
                    root.children += recipe
                    attributes.clear()
                }
            }
        }
        return root
    }

    /** `[private]`, `[doc("…")]`, `[group: 'x', linux]`: identifiers and strings inside brackets. */
    private fun attribute(text: String, start: Int, end: Int): Built {
        val close = text.lastIndexOf(']', end - 1).takeIf { it >= start } ?: (end - 1)
        val attribute = Built("attribute", start, close + 1)
        var at = start + 1
        while (at < close) {
            val c = text[at]
            when {
                c == '"' || c == '\'' -> {
                    val stop = text.indexOf(c, at + 1).takeIf { it in at + 1 until close } ?: (close - 1)
                    attribute.children += Built("string", at, stop + 1)
                    at = stop + 1
                }
                c.isLetter() || c == '_' -> {
                    val word = NAME_START.matchAt(text, at)!!
                    attribute.children += Built("identifier", at, at + word.value.length)
                    at += word.value.length
                }
                else -> at++
            }
        }
        return attribute
    }

    /** `name params…: dependencies`, or null when the line is no recipe header (`x := 1`, `set …`). */
    private fun header(text: String, start: Int, end: Int): Built? {
        val name = NAME_START.matchAt(text, start) ?: return null
        val colon = outside(text, name.range.last + 1, end) { text[it] == ':' } ?: return null
        if (colon + 1 < end && text[colon + 1] == '=') return null
        val header = Built("recipe_header", start, end)
        val nameStart = if (text[start] == '@') start + 1 else start
        header.children += Built("identifier", nameStart, name.range.last + 1, field = "name")
        val parameters = mutableListOf<Built>()
        var at = name.range.last + 1
        while (at < colon) {
            if (text[at].isWhitespace()) {
                at++
                continue
            }
            val stop = outside(text, at, colon) { text[it].isWhitespace() && !besideEquals(text, it) } ?: colon
            parameters += Built(if (text[at] == '+' || text[at] == '*') "variadic_parameter" else "parameter", at, stop)
            at = stop
        }
        if (parameters.isNotEmpty()) {
            header.children += Built("parameters", parameters.first().start, parameters.last().end).also { it.children += parameters }
        }
        return header
    }

    /** Whether the blank at [at] stands beside an `=`, as in `x = "d"`: it splits no parameter. */
    private fun besideEquals(text: String, at: Int): Boolean {
        var before = at
        while (text[before - 1].isWhitespace()) before--
        var after = at
        while (text[after].isWhitespace()) after++
        return text[before - 1] == '=' || text[after] == '='
    }

    /** The first index in [from, to) that [hit] accepts outside quotes and parentheses. */
    private fun outside(text: String, from: Int, to: Int, hit: (Int) -> Boolean): Int? {
        var quote: Char? = null
        var depth = 0
        for (at in from until to) {
            val c = text[at]
            when {
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
                depth == 0 && hit(at) -> return at
            }
        }
        return null
    }

    fun node(built: Built, lineStarts: List<Int>) = Node(
        built.kind, true, point(lineStarts, built.start), point(lineStarts, built.end),
        built.start.toLong(), built.end.toLong(), kindId = KINDS.indexOf(built.kind),
    )

    private fun point(lineStarts: List<Int>, offset: Int): Point {
        // The last line starting at or before the offset.
        val row = lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }
        return Point(row.toLong(), (offset - lineStarts[row]).toLong())
    }

    /** Walks a built tree as tree-sitter's cursor walks a parsed one. */
    private class BuiltCursor(root: Built, private val lineStarts: List<Int>) : TreeCursor() {
        private val path = mutableListOf(root)
        private val indices = mutableListOf<Int>()

        override fun node() = node(path.last(), lineStarts)

        override fun fieldName(): Optional<String> = Optional.ofNullable(path.last().field)

        override fun gotoFirstChild(): Boolean {
            path += path.last().children.firstOrNull() ?: return false
            indices += 0
            return true
        }

        override fun gotoNextSibling(): Boolean {
            if (indices.isEmpty()) return false
            val siblings = path[path.size - 2].children
            val next = indices.last() + 1
            if (next >= siblings.size) return false
            path[path.lastIndex] = siblings[next]
            indices[indices.lastIndex] = next
            return true
        }

        override fun gotoParent(): Boolean {
            if (indices.isEmpty()) return false
            path.removeAt(path.lastIndex)
            indices.removeAt(indices.lastIndex)
            return true
        }
    }
}
