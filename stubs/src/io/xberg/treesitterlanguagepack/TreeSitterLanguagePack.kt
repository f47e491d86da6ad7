// Stand-in for the tree-sitter-language-pack Java package, which no registry here serves. It keeps
// only the members this library calls: grammars are "downloaded" from a local registry that
// stubs/build-grammars.sh builds from served packages, and parsing is handed to the
// io.github.bonede tree-sitter runtime.
package io.xberg.treesitterlanguagepack

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage

object TreeSitterLanguagePack {
    /** Grammars whose library is named apart from the grammar. */
    private val LIBRARY_NAMES = mapOf("csharp" to "c_sharp")

    /** Loaded grammars, by library path. */
    private val languages = ConcurrentHashMap<String, TSLanguage>()

    /** The folder of downloaded grammar libraries: the `tslp.cache` property or `TSLP_CACHE`. */
    @JvmStatic
    fun cacheDir(): String = setting("tslp.cache", "TSLP_CACHE")
        ?: Path.of(System.getProperty("user.home"), ".cache", "tree-sitter-language-pack").toString()

    /** Where grammars are fetched from: the `tslp.registry` property or `TSLP_REGISTRY`. */
    private fun registry(): Path = Path.of(setting("tslp.registry", "TSLP_REGISTRY") ?: "stubs/registry")

    private fun setting(property: String, variable: String): String? =
        System.getProperty(property) ?: System.getenv(variable)

    private fun library(name: String): String = "tree_sitter_${LIBRARY_NAMES[name] ?: name}"

    /** Copies each grammar's library and highlight query into the cache; fails for any the registry lacks. */
    @JvmStatic
    fun download(names: List<String>) {
        val cache = Files.createDirectories(Path.of(cacheDir()))
        val lacking = names.filter { name ->
            val library = registry().resolve(name).resolve("lib${library(name)}.so")
            if (!Files.isRegularFile(library)) return@filter true
            copy(library, cache.resolve(library.fileName))
            val query = registry().resolve(name).resolve("highlights.scm")
            if (Files.isRegularFile(query)) copy(query, Files.createDirectories(cache.resolve("queries")).resolve("$name.scm"))
            false
        }
        if (lacking.isNotEmpty()) throw IOException("Could not download ${lacking.joinToString()}: not in ${registry()}")
    }

    private fun copy(from: Path, to: Path) {
        val part = Files.createTempFile(to.parent, to.fileName.toString(), ".part")
        Files.copy(from, part, StandardCopyOption.REPLACE_EXISTING)
        Files.move(part, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** The grammars whose library is in the cache. */
    @JvmStatic
    fun downloadedLanguages(): List<String> {
        val cache = Path.of(cacheDir())
        if (!Files.isDirectory(cache)) return emptyList()
        val libraries = Files.list(cache).use { files -> files.map { it.fileName.toString() }.toList() }
        return libraries.mapNotNull { LIBRARY_FILE.matchEntire(it)?.groupValues?.get(1) }
            .map { file -> LIBRARY_NAMES.entries.firstOrNull { it.value == file }?.key ?: file }
            .sorted()
    }

    private val LIBRARY_FILE = Regex("libtree_sitter_(\\w+)\\.so")

    /** A parser for [name], its grammar loaded from the cache and fetched on first use. */
    @JvmStatic
    fun getParser(name: String): Parser {
        if (name == JustGrammar.NAME) return JustGrammar.parser()
        val library = Path.of(cacheDir(), "lib${library(name)}.so")
        if (!Files.isRegularFile(library)) download(listOf(name))
        return Parser.of(languages.computeIfAbsent(library.toString()) { TSLanguage.load(it, library(name)) })
    }

    /**
     * The grammar's `queries/highlights.scm`, or null where it has none: from the cache, else from
     * the registry, since a cache seeded with libraries alone holds no queries.
     */
    @JvmStatic
    fun getHighlightsQuery(name: String): String? {
        if (name !in downloadedLanguages()) download(listOf(name))
        val query = Path.of(cacheDir(), "queries", "$name.scm").takeIf { Files.isRegularFile(it) }
            ?: registry().resolve(name).resolve("highlights.scm")
        return if (Files.isRegularFile(query)) Files.readString(query) else null
    }
}
