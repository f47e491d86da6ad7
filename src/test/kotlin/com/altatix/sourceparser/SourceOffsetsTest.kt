/*
 * Checks that SourceOffsets converts both ways between zero-based line and character places and
 * UTF-8 byte offsets, over text with accents and emoji.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SourceOffsetsTest {
    @Test
    fun `places and UTF-8 offsets round trip over accents and surrogate pairs`() {
        val source = "café 😀\nnaïve = \"😀x\"\n\nend"
        val offsets = SourceOffsets(source)
        var start = 0
        source.split('\n').forEachIndexed { line, text ->
            for (character in 0..text.length) {
                // The second half of a surrogate pair has no place of its own.
                if (character < text.length && text[character].isLowSurrogate()) continue
                val byte = source.substring(0, start + character).toByteArray().size
                assertEquals(byte, offsets.byteOf(UsagePlace(line, character)))
                assertEquals(UsagePlace(line, character), offsets.placeOf(byte))
            }
            start += text.length + 1
        }
        // A byte inside a character moves past it; places off the text have no byte.
        assertEquals(listOf(UsagePlace(0, 4), UsagePlace(0, 7), UsagePlace(3, 3)), listOf(4, 7, 99).map(offsets::placeOf))
        assertEquals(listOf(null, null, null), listOf(UsagePlace(3, 4), UsagePlace(0, -1), UsagePlace(4, 0)).map(offsets::byteOf))
    }
}
