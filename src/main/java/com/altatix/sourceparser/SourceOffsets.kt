/*
 * Converts positions given as a line plus a UTF-16 character index into UTF-8 byte offsets and
 * back. Tables built once hold each line's starting char index and starting byte offset. Both
 * directions find a line in these tables, then count bytes within it with utf8.
 */
package com.altatix.sourceparser

/**
 * Converts between line/character positions and UTF-8 byte offsets in a source text.
 */
public class SourceOffsets(private val source: String) {
    private val lineChars = buildList {
        add(0)
        source.forEachIndexed { i, char -> if (char == '\n') add(i + 1) }
    }.toIntArray()

    private val lineBytes = IntArray(lineChars.size).also { bytes ->
        for (line in 1 until lineChars.size) {
            // Adds the previous line's byte length, newline included, so line starts strictly
            // increase.
            bytes[line] = bytes[line - 1] + utf8(lineChars[line - 1], lineChars[line])
        }
    }

    public fun byteOf(place: UsagePlace): Int? {
        val start = lineChars.getOrNull(place.line) ?: return null
        val end = start + place.character
        // Only the end of the source is checked, so a character past this line's end runs into
        // later lines.
        return if (place.character < 0 || end > source.length) null
        else lineBytes[place.line] + utf8(start, end)
    }

    public fun placeOf(byteOffset: Int): UsagePlace {
        val found = lineBytes.binarySearch(byteOffset)
        val line = (if (found >= 0) found else -found - 2).coerceAtLeast(0)
        var bytes = lineBytes[line]
        var chars = lineChars[line]
        // An offset inside a multi-byte character stops at the next boundary, so offset 1 in "é"
        // gives character 1.
        while (bytes < byteOffset && chars < source.length) {
            val next = if (source[chars].isHighSurrogate() && chars + 1 < source.length) chars + 2 else chars + 1
            bytes += utf8(chars, next)
            chars = next
        }
        return UsagePlace(line, chars - lineChars[line])
    }

    // UTF-8 byte length of the characters in [from, to).
    private fun utf8(from: Int, to: Int): Int {
        var bytes = 0
        var i = from
        while (i < to) {
            val c = source[i]
            bytes += when {
                c < '\u0080' -> 1
                c < '\u0800' -> 2
                c.isHighSurrogate() && i + 1 < to && source[i + 1].isLowSurrogate() -> { i++; 4 }
                else -> 3
            }
            i++
        }
        return bytes
    }
}
