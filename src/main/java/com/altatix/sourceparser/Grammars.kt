package com.altatix.sourceparser

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Downloaded tree-sitter grammars, cached in the language pack's cache directory. */
object Grammars {
    /** Every language we can parse. */
    val ALL = Language.entries.map { it.id }.distinct()

    const val TERRAFORM = "terraform"
    const val PROTO = "proto"
    const val GRAPHQL = "graphql"
    const val GO_TEMPLATE = "gotmpl"
    const val QUERY = "query"

    /** Build / config file formats. */
    val BUILD_FILES = listOf(
        "gomod", "gowork", "toml", "requirements", "properties", "gitignore",
        "cmake", "dotenv", "make", "dockerfile", "bash", "fish",
    )

    /** Everything bundled for `export`: [ALL], plus Terraform/Proto/GraphQL/tmpl/query and the build-file formats. */
    val BUNDLED = (ALL + listOf(TERRAFORM, PROTO, GRAPHQL, GO_TEMPLATE, QUERY) + BUILD_FILES)
        .distinct()

    private val fetcher = GrammarFetcher(::downloaded) { TreeSitterLanguagePack.download(it) }

    /**
     * Any failure while listing counts as nothing downloaded, so every needed grammar is fetched
     * again.
     */
    fun downloaded(): Set<String> =
        runCatching { TreeSitterLanguagePack.downloadedLanguages().toSet() }
            .getOrElse { emptySet() }

    /** Download [needed] grammars. Returns, per grammar that could not be downloaded, a short user-facing reason. */
    fun ensure(needed: Collection<String>): Map<String, String> =
        fetcher.ensure(needed).associateWith { id ->
            val label = Language.forId(id)?.label ?: id
            "The $label grammar could not be downloaded. Connect to the internet once, or run `wtfcode grammars`."
        }

    /** Where the downloaded libraries live. */
    private fun libraries(): Path = Path.of(TreeSitterLanguagePack.cacheDir())

    /**
     * Library files are named `tree_sitter_<name>` with a platform extension and possibly a
     * `lib` prefix. Some grammars use a different name there, e.g. `csharp` is named `c_sharp`.
     */
    private val LIBRARY_NAMES = mapOf("csharp" to "c_sharp")

    private fun isLibraryOf(file: Path, grammar: String): Boolean {
        // Only the last extension and a leading `lib` are dropped, e.g.
        // `libtree_sitter_c_sharp.so` becomes `tree_sitter_c_sharp`.
        val grammarName = file.fileName.toString().substringBeforeLast('.').removePrefix("lib")
        val library = LIBRARY_NAMES[grammar] ?: grammar
        return grammarName == "tree_sitter_$library"
    }

    /**
     * Seed this machine's cache from a directory of prebuilt grammars ([from]) — the counterpart
     * of [export]. Files already present with the same size are skipped.
     *
     * Returns how many were copied. On an error it is reported and 0 is returned.
     */
    fun seed(from: Path): Int {
        // A missing source directory returns 0 without printing anything.
        if (!Files.isDirectory(from)) return 0
        return try {
            val into = Files.createDirectories(libraries())
            val installed = Files.list(from).use { it.toList() }
                .filter { Files.isRegularFile(it) }
                .count { file ->
                    val target = into.resolve(file.fileName.toString())
                    // A file of equal size counts as already installed; its contents are not
                    // compared.
                    if (Files.exists(target) && Files.size(target) == Files.size(file)) {
                        return@count false
                    }
                    // Stage beside the target so the move never crosses a filesystem.
                    val staged = Files.createTempFile(into, file.fileName.toString(), ".part")
                    // createTempFile has already made the staged file, so the copy must be allowed
                    // to replace it.
                    Files.copy(file, staged, StandardCopyOption.REPLACE_EXISTING)
                    // The atomic move means the cache never holds a partly written library under
                    // its final name.
                    Files.move(
                        staged, target,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                    )
                    true
                }
            // Let the fetcher try again now that new libraries are in place.
            if (installed > 0) fetcher.retry()
            installed
        } catch (error: Exception) {
            // The message is cut to 200 characters to keep the report short.
            System.err.println("Could not copy the bundled grammars from $from: ${error.message?.take(200)}")
            0
        }
    }

    /**
     * Copy the library of every bundled grammar into [into], removing anything else there.
     * Returns the grammars it could not copy: an empty map on success, otherwise a reason per
     * grammar.
     */
    fun export(into: Path): Map<String, String> {
        // Download the missing grammars before copying any of them.
        val missing = ensure(BUNDLED)
        Files.createDirectories(into)
        // Grammars that failed to download are not looked up here; their reason already comes from
        // `missing`.
        val wanted = BUNDLED.toSet() - missing.keys
        val built = Files.list(libraries()).use { it.toList() }
        val copied = wanted.mapNotNull { grammar ->
            built.firstOrNull { isLibraryOf(it, grammar) }?.also {
                Files.copy(it, into.resolve(it.fileName.toString()), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // Remove anything in the target directory that was not just copied.
        val copiedNames = copied.map { it.fileName.toString() }.toSet()
        // Every entry not copied in this call is deleted, including libraries left by an earlier
        // export.
        Files.list(into).use { it.toList() }
            .filter { it.fileName.toString() !in copiedNames }
            .forEach { Files.deleteIfExists(it) }
        // These grammars downloaded but no cached file matched their name, so each gets its own
        // reason.
        val unfound = wanted.filter { grammar -> copied.none { isLibraryOf(it, grammar) } }
        return missing + unfound.associateWith { "The $it grammar's library was not found in ${libraries()}." }
    }
}
