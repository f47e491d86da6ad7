package com.altatix.sourceparser

/**
 * Splits a source file into text chunks: callable bodies (whole, or as overlapping windows when long),
 * type declaration heads, a file header before the first declaration, and remaining uncovered runs.
 * Chunk text is capped at [MAX_TEXT] characters and duplicate chunk ids are dropped.
 */
object Chunker {
    const val WHOLE = 80 // bodies at/under this are one whole chunk
    const val WINDOW = 60 // long-body window size
    const val OVERLAP = 10
    private const val MAX_TEXT = 8000

    fun chunks(path: String, lines: List<String>, symbols: List<ParsedSymbol>): List<ParsedChunk> {
        val out = mutableListOf<ParsedChunk>()
        // Indexed by 1-based line number, so slot 0 is unused.
        val covered = BooleanArray(lines.size + 2)

        // 1. callable bodies, windowed + overlapping
        for (sym in symbols.filter { it.callable }) {
            windows(lines, covered, out, path, sym.startLine, sym.endLine, "function", sym)
        }
        // 2. type declaration heads (first WINDOW lines, before the first nested member)
        for (t in symbols.filter { !it.callable }) {
            val firstMember = symbols
                .filter { it.callable && it.startLine > t.startLine && it.startLine <= t.endLine }
                .minOfOrNull { it.startLine }
            // A type at 10 with its first method at 15 gets head 10-14; with no members, the head
            // is capped at WINDOW lines.
            val headEnd = minOf(t.endLine, (firstMember ?: t.endLine + 1) - 1, t.startLine + WINDOW - 1)
            add(lines, covered, out, path, t.startLine, maxOf(t.startLine, headEnd),
                if (t.kind == "element") "element" else "class", t)
        }
        // 3. preamble before the first declaration, limited to its first WINDOW lines
        val firstDecl = symbols.minOfOrNull { it.startLine }
        if (firstDecl != null && firstDecl > 1) {
            add(lines, covered, out, path, 1, minOf(firstDecl - 1, WINDOW), "header", null)
        }
        // 4. remaining uncovered runs with at least two non-blank lines, windowed
        var runStart = -1
        // Runs one line past the end so a run reaching the last line is still flushed.
        for (ln in 1..(lines.size + 1)) {
            val uncovered = ln <= lines.size && !covered[ln]
            if (uncovered && runStart < 0) runStart = ln
            if (!uncovered && runStart >= 0) {
                val runEnd = ln - 1
                val contentLines = (runStart..runEnd).count { lines[it - 1].isNotBlank() }
                if (contentLines >= 2) windows(lines, covered, out, path, runStart, runEnd, "window", null)
                runStart = -1
            }
        }
        // Keeps the first chunk for each id, so identical path, kind, range and symbol collapse.
        return out.distinctBy { it.id }
    }

    private fun add(
        lines: List<String>, covered: BooleanArray, out: MutableList<ParsedChunk>,
        path: String, start: Int, end: Int, kind: String, sym: ParsedSymbol?,
    ) {
        // An empty file gives 1..1 with empty text, which is then dropped.
        val s = start.coerceIn(1, maxOf(1, lines.size))
        val e = end.coerceIn(s, maxOf(1, lines.size))
        val text = lines.subList(s - 1, minOf(e, lines.size)).joinToString("\n")
        // Blank ranges emit no chunk and stay uncovered.
        if (text.isBlank()) return
        for (l in s..e) covered[l] = true
        out += ParsedChunk(
            id = SourceParser.stableId("$path|$kind|$s|$e|${sym?.id}"),
            path = path, startLine = s, endLine = e, symbolId = sym?.id, symbolName = sym?.qualified,
            kind = kind, text = text.take(MAX_TEXT),
        )
    }

    private fun windows(
        lines: List<String>, covered: BooleanArray, out: MutableList<ParsedChunk>,
        path: String, start: Int, end: Int, kind: String, sym: ParsedSymbol?,
    ) {
        val e0 = minOf(end, maxOf(1, lines.size))
        if (e0 - start + 1 <= WHOLE) {
            add(lines, covered, out, path, start, e0, kind, sym)
            return
        }
        var s = start
        while (s <= e0) {
            val e = minOf(e0, s + WINDOW - 1)
            add(lines, covered, out, path, s, e, kind, sym)
            // Stopping at the end keeps a short trailing window from being emitted.
            if (e == e0) break
            // Windows overlap by OVERLAP lines, e.g. a 100-line body at line 1 gives windows 1-60
            // and 51-100.
            s = e - OVERLAP + 1
        }
    }
}
