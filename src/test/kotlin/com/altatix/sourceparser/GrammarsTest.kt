package com.altatix.sourceparser

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GrammarsTest {
    @TempDir lateinit var tmp: Path
    private val old: String? = System.getProperty("tslp.cache")

    /** Points the stand-in's cache at [name], a fresh folder under [tmp]. */
    private fun cache(name: String) = System.setProperty("tslp.cache", tmp.resolve(name).toString())

    @AfterEach
    fun restore() {
        if (old == null) System.clearProperty("tslp.cache") else System.setProperty("tslp.cache", old)
    }

    /** The bundled grammars the registry lacks. */
    private val lacking = setOf("proto", "gotmpl", "gowork", "gitignore", "dotenv", "fish", "terraform")

    @Test
    fun ensureFetchesWhatIsMissingAndGivesAReasonForWhatCannotBeHad() {
        cache("c")
        assertEquals(emptyMap<String, String>(), Grammars.ensure(listOf("json")))
        assertEquals(setOf("json"), Grammars.downloaded())
        val missing = Grammars.ensure(listOf("json", "proto"))
        assertEquals(setOf("proto"), missing.keys)
        assertTrue(missing.getValue("proto").startsWith("The proto grammar could not be downloaded."))
    }

    @Test
    fun exportCopiesEveryLibraryAndRemovesStrayFiles() {
        cache("c")
        // Fetched apart from the lacking ones, so no failure recorded here outlives this test.
        Grammars.ensure(Grammars.BUNDLED - lacking)
        val into = Files.createDirectories(tmp.resolve("out"))
        Files.writeString(into.resolve("stray.txt"), "x")
        assertEquals(lacking, Grammars.export(into).keys)
        val libraries = (Grammars.BUNDLED - lacking).map { "libtree_sitter_${if (it == "csharp") "c_sharp" else it}.so" }
        assertEquals(libraries.toSet(), into.listDirectoryEntries().map { it.name }.toSet())
    }

    @Test
    fun seedFillsAFreshCacheThatParsesAndLetsFailedGrammarsBeRetried() {
        cache("a")
        // The download throws for cobol, so rust, asked with it, counts as failed too until the
        // seed below clears the failures.
        Grammars.ensure(listOf("rust", "cobol"))
        val export = tmp.resolve("out")
        Grammars.export(export)
        cache("b")
        assertEquals(setOf("rust"), Grammars.ensure(listOf("rust")).keys) // not asked again
        val err = System.err
        val printed = ByteArrayOutputStream().also { System.setErr(PrintStream(it)) }
        try {
            assertEquals(0, Grammars.seed(tmp.resolve("none")))
        } finally {
            System.setErr(err)
        }
        assertEquals("", printed.toString())
        assertEquals(Grammars.BUNDLED.size - lacking.size, Grammars.seed(export))
        assertEquals(0, Grammars.seed(export))
        val source = "struct A { repo: Repo }\nimpl A {\n    fn f(&self) { self.repo.save(); }\n}\n"
        assertEquals("save", SourceParser.parse("a.rs", Language.RUST, source).calls.single().name)
        cache("c")
        assertEquals(emptyMap<String, String>(), Grammars.ensure(listOf("rust"))) // asked again
        // A cache path that is a file makes the copy fail.
        System.setProperty("tslp.cache", Files.createFile(tmp.resolve("file")).toString())
        assertEquals(0, Grammars.seed(export))
    }
}
