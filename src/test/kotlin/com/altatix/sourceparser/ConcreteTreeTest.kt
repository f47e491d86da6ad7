/*
 * Parses one broken Python snippet twice and compares the results: the concrete tree from
 * SyntaxParser.parseConcrete keeps anonymous tokens and flags extra and missing nodes, while
 * SyntaxParser.parse shows only named nodes with no marks.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConcreteTreeTest {
    /**
     * Lists every node but the root in walk order, as its kind followed by ' if unnamed, + if
     * extra and ? if missing; so ")'?" is a closing parenthesis the parser inserted.
     */
    private fun marks(tree: SyntaxTree) = tree.root.walk().drop(1).joinToString(" ") {
        it.kind + (if (it.isNamed) "" else "'") + (if (it.isExtra) "+" else "") + (if (it.isMissing) "?" else "")
    }

    @Test
    fun `concrete tree keeps tokens and marks extras and missing nodes`() {
        val source = "def f(:\n    x = 1 # hi\n"
        val concrete = SyntaxParser.parseConcrete("python", source)
        assertEquals(
            "function_definition def' identifier parameters (' )'? :' block expression_statement assignment " +
                "identifier =' integer comment+",
            marks(concrete),
        )
        assertEquals(true, concrete.hasError)
        assertEquals(
            "function_definition identifier parameters block expression_statement assignment identifier integer comment",
            marks(SyntaxParser.parse("python", source)),
        )
        assertThrows<IllegalArgumentException> { SyntaxParser.parseConcrete("python", "a\u0000b") }
    }
}
