/*
 * Checks JustRecipes.read on justfiles parsed with its own grammar. It expects only public
 * recipes, each with its one-based line, trimmed body lines, doc text and the parameters that have
 * neither a default nor a * prefix.
 */
package com.altatix.sourceparser

import com.altatix.sourceparser.just.JustRecipe
import com.altatix.sourceparser.just.JustRecipes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class JustRecipesTest {
    /**
     * Fails the test on any grammar error, so read only ever sees clean trees.
     */
    private fun read(text: String) = SyntaxParser.parse(JustRecipes.GRAMMAR, text)
        .also { assertFalse(it.hasError) }
        .let(JustRecipes::read)

    @Test
    fun `reads the public recipes of a justfile`() {
        val text = """
            # Ünïcödé — 🚀
            set shell := ["bash", "-c"]
            version := "1.0"
            alias b := build

            # Build it — fast
            build ${'$'}mode +flags: helper
                cargo build

                echo "ü"
            # between
            [doc("Run the tests")]
            test target="all" *args:
                pytest {{args}}
            [private]
            helper:
                true
            _hidden x:
                echo
            @quiet a b="d:e": test
                echo {{a}}
        """.trimIndent() + "\n"
        // Blank body lines vanish, and test's doc attribute wins over the comment above it. build
        // keeps mode and +flags, test keeps no parameters and quiet keeps a. helper is [private],
        // _hidden starts with an underscore, and the @ is dropped from quiet.
        assertEquals(
            listOf(
                JustRecipe("build", 7, listOf("cargo build", "echo \"ü\""), "Build it — fast", listOf("mode", "flags")),
                JustRecipe("test", 13, listOf("pytest {{args}}"), "Run the tests"),
                JustRecipe("quiet", 20, listOf("echo {{a}}"), null, listOf("a")),
            ),
            read(text),
        )
    }

    @Test
    fun `docs and defaults on CRLF lines without a final newline`() {
        val text = listOf(
            "# doc", "[group(\"x\")]", "deploy env target = \"prod\" at=`date +%H:%M` +flags=\"-q\":", "  a", "",
            "[confirm(\"Sure?\"), doc(\"Deploy\")]", "ship:", "  b", "# gap", "", "last:",
        ).joinToString("\r\n")
        // The comment above [group] still documents deploy, and the doc attribute works beside
        // confirm. No \r survives in the body lines. The blank line after `# gap` leaves last with
        // no doc.
        assertEquals(
            listOf(
                JustRecipe("deploy", 3, listOf("a"), "doc", listOf("env")),
                JustRecipe("ship", 7, listOf("b"), "Deploy"),
                JustRecipe("last", 11, emptyList()),
            ),
            read(text),
        )
    }
}
