/*
 * Checks Declarations.at and Declarations.member against one small Java class and one Kotlin
 * class. The places passed in are zero-based lines and columns. Each expected Declaration gives
 * one-based lines for its doc start, name line and end, then a flag that is true here only for the
 * class. The class's members carry their line and their first source line. A path that maps to no
 * language gives null from both calls.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DeclarationsTest {
    private val java = """
        package a;

        /** A service. */
        public class Service {
            private final List<String> items;
            @Inject private Repo repo;

            /**
             * Finds it.
             */
            public String find(String id) {
                return repo.get(id);
            }
        }
    """.trimIndent()

    private val kotlin = """
        package a

        import b.Repo

        /** A service. */
        class Service(private val repo: Repo) {
            val count = 0

            // Finds it.
            fun find(id: String) = repo.get(id)
        }
    """.trimIndent()

    @Test
    fun `at gives the nearest type or function with its doc start, name line, end and members`() {
        val find = Declaration("find", "method_declaration", 8, 11, 13, false)
        assertEquals(find, Declarations.at("a/Service.java", java, UsagePlace(11, 16)))
        // A field is named by its declarator, not by its type.
        assertEquals(
            Declaration(
                "Service", "class_declaration", 3, 4, 14, true,
                listOf(
                    DeclaredMember("items", "field_declaration", 5, "private final List<String> items;"),
                    DeclaredMember("repo", "field_declaration", 6, "@Inject private Repo repo;"),
                    DeclaredMember("find", "method_declaration", 11, "public String find(String id) {"),
                ),
            ),
            Declarations.at("a/Service.java", java, UsagePlace(6, 0)),
        )
        // Kotlin keeps the comment after an import inside the import: it still documents the class.
        assertEquals(
            Declaration(
                "Service", "class_declaration", 5, 6, 11, true,
                listOf(
                    DeclaredMember("count", "property_declaration", 7, "val count = 0"),
                    DeclaredMember("find", "function_declaration", 10, "fun find(id: String) = repo.get(id)"),
                ),
            ),
            Declarations.at("Service.kt", kotlin, UsagePlace(5, 8)),
        )
        assertEquals(Declaration("find", "function_declaration", 9, 10, 10, false), Declarations.at("Service.kt", kotlin, UsagePlace(9, 30)))
        assertNull(Declarations.at("a/Service.java", java, UsagePlace(1, 0)))
        assertNull(Declarations.at("a/Service.java", java, UsagePlace(40, 0)))
        assertNull(Declarations.at("notes.txt", java, UsagePlace(11, 16)))
    }

    @Test
    fun `member finds a named member of the type around the place, or null`() {
        val inFind = UsagePlace(11, 16)
        // From inside find, items and repo resolve to fields of the enclosing class, each a
        // one-line Declaration with no members.
        assertEquals(Declaration("items", "field_declaration", 5, 5, 5, false), Declarations.member("Service.java", java, inFind, "items"))
        assertEquals(Declaration("repo", "field_declaration", 6, 6, 6, false), Declarations.member("Service.java", java, inFind, "repo"))
        assertEquals(Declaration("count", "property_declaration", 7, 7, 7, false), Declarations.member("Service.kt", kotlin, UsagePlace(9, 30), "count"))
        // A type name used in a field, a method parameter, a place on the package line and an
        // unmapped path all give null.
        assertEquals(
            listOf(null, null, null, null),
            listOf(
                Declarations.member("Service.java", java, inFind, "List"),
                Declarations.member("Service.java", java, inFind, "id"),
                Declarations.member("Service.kt", kotlin, UsagePlace(0, 0), "count"),
                Declarations.member("notes.txt", java, inFind, "items"),
            ),
        )
    }
}
