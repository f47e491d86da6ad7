/*
 * Checks that UsageSites.describe gives each usage place in a source file a kind, an enclosing
 * container, a name and a call line. The helper below turns (line, word, nth) triples into
 * UsagePlace columns and flattens every returned UsageSite into one string, so each test compares
 * a whole list at once. The Java and Kotlin cases expect one entry per place, in the order the
 * places are given, and the last case covers files with no parse, places past the text and an
 * empty list of places.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UsageSitesTest {
    /** Each site as "kind container name callLine", at the [nth] occurrence of [word] on [line]. */
    private fun describe(path: String, source: String, vararg words: Triple<Int, String, Int>): List<String> {
        val lines = source.lines()
        val places = words.map { (line, word, nth) ->
            UsagePlace(line, (0 until nth).fold(lines[line].indexOf(word)) { at, _ -> lines[line].indexOf(word, at + 1) })
        }
        return UsageSites.describe(path, source, places).map { "${it.kind.id} ${it.container} ${it.name} ${it.callLine}" }
    }

    @Test
    fun `describe reads each use in a Java file`() {
        val java = """
            import java.util.List;

            class Service {
                List<Repo> repos = new ArrayList<>();

                void find(String id) {
                    Object o = new Object();
                    count = 2;
                    repo.get("repo"); // repo
                }
            }
        """.trimIndent()
        assertEquals(
            listOf(
                "import null null null", "type Service null null", "type Service null null", "declaration Service repos null",
                "new Service ArrayList 4", "new Service.find Object 7", "write Service.find null null", "reference Service.find null null",
                "call Service.find get 9", "reference Service.find null null", "reference Service.find null null", "declaration Service.find id null",
            ),
            describe(
                "a/Service.java", java, Triple(0, "List", 0), Triple(3, "List", 0), Triple(3, "Repo", 0), Triple(3, "repos", 0),
                Triple(3, "ArrayList", 0), Triple(6, "Object", 1), Triple(7, "count", 0), Triple(8, "repo", 0),
                Triple(8, "get", 0), Triple(8, "repo", 1), Triple(8, "repo", 2), Triple(5, "id)", 0),
            ),
        )
    }

    @Test
    fun `describe reads each use in a Kotlin file`() {
        val kotlin = """
            import a.Repo

            class Service(private val repo: Repo = fallback) {
                fun find(id: String): String {
                    val o = Holder(id)
                    count = "repo ${'$'}id"
                    return repo.get(o) // repo
                }
            }
        """.trimIndent()
        // Here `Triple(6, "o", 1)` needs nth 1 because the first "o" on `return repo.get(o)` sits
        // inside "repo". The `${'$'}id` keeps a literal template in the Kotlin text, and a use
        // inside that string is still only a reference.
        assertEquals(
            listOf(
                "import null null null", "declaration Service repo null", "type Service null null", "reference Service null null",
                "declaration Service.find id null", "declaration Service.find o null", "new Service.find Holder 5", "reference Service.find null null",
                "write Service.find null null", "reference Service.find null null", "call Service.find get 7", "reference Service.find null null",
            ),
            describe(
                "Service.kt", kotlin, Triple(0, "Repo", 0), Triple(2, "repo", 0), Triple(2, "Repo", 0), Triple(2, "fallback", 0),
                Triple(3, "id", 0), Triple(4, "o", 0), Triple(4, "Holder", 0), Triple(6, "o", 1),
                Triple(5, "count", 0), Triple(5, "repo", 0), Triple(6, "get", 0), Triple(6, "repo", 1),
            ),
        )
    }

    @Test
    fun `places without a parse are plain references`() {
        // Without a parse, the third field holds the text of the place's line with its `\r`
        // removed, and a place on a line past the end of the text gives an empty string.
        assertEquals(
            listOf(UsageSite(UsageKind.REFERENCE, null, "all: x"), UsageSite(UsageKind.REFERENCE, null, "")),
            UsageSites.describe("Makefile", "all: x\r\n", listOf(UsagePlace(0, 5), UsagePlace(3, 0))),
        )
        assertEquals(listOf(UsageSite(UsageKind.REFERENCE, null, "a b")), UsageSites.describe("notes.txt", "a b", listOf(UsagePlace(0, 2))))
        // Past the end of its line a place is off the page.
        assertEquals(listOf(UsageSite(UsageKind.REFERENCE, null, "class A {}")), UsageSites.describe("A.java", "class A {}\n", listOf(UsagePlace(0, 10))))
        // An empty list of places gives an empty result.
        assertEquals(emptyList<UsageSite>(), UsageSites.describe("A.java", "class A {}", emptyList()))
    }
}
