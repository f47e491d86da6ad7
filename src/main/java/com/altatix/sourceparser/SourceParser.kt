package com.altatix.sourceparser

import java.security.MessageDigest

/** Pure source parser — text + language in, symbols/calls/chunks out. */
object SourceParser {
    const val VERSION = 8
    const val MAX_SNIPPET = 5_000

    /**
     * Parse [source] (the file's contents) as [language] extracted from [path].
     * [trees] receives each script or source [SyntaxTree] parsed along the way,
     * together with the language it was parsed as.
     */
    fun parse(
        path: String,
        language: Language,
        source: String,
        trees: (Language, SyntaxTree) -> Unit = { _, _ -> },
    ): ParsedSource {
        val lines = source.lines()
        // Markup takes its own path. Only the combined script tree goes to trees, never the markup
        // tree.
        if (language in Language.MARKUP) return markup(path, language, source, lines, trees)

        val tree = SyntaxParser.parse(language.id, source).also { trees(language, it) }
        val extractor = Extractor(path, language, tree).also { it.run() }
        // For build scripts keep a call only when its name is a callable symbol declared
        // in the same file; everything else is a builtin or an external command.
        val distilled =
            if (language == Language.BASH || language == Language.MAKE) {
                val own = extractor.symbols.filter { it.callable }.map { it.name }.toSet()
                extractor.calls.filter { it.name in own }
            } else {
                extractor.calls
            }
        val refs = TypeReferences(language, tree)
        val collected = refs.collect()
        // Imports always stay in typeRefs. Every other reference to a locally declared
        // non-callable name goes to ownTypeRefs, so the two lists split the collected references.
        val own = owned(extractor.symbols)
        return ParsedSource(
            path,
            language,
            extractor.symbols,
            distilled,
            Chunker.chunks(path, lines, extractor.symbols),
            lines.size,
            tree.hasError,
            typeRefs = collected.filter { it.kind == TypeRefKind.IMPORT || it.name !in own },
            pkg = refs.pkg,
            ownTypeRefs = collected.filter { it.kind != TypeRefKind.IMPORT && it.name in own },
        )
    }

    /** Names of the non-callable symbols a file declares locally. */
    private fun owned(symbols: List<ParsedSymbol>): Set<String> =
        symbols.filter { !it.callable }.map { it.name }.toSet()

    // ---- markup languages ----

    private fun markup(
        path: String,
        language: Language,
        source: String,
        lines: List<String>,
        trees: (Language, SyntaxTree) -> Unit,
    ): ParsedSource {
        val tree = SyntaxParser.parse(language.id, source)
        val owner = fileOwner(path)
        val ids = Occurrences()
        val symbols = mutableListOf<ParsedSymbol>()
        val scripts = mutableListOf<SyntaxNode>()
        var typed = false

        for (node in tree.root.walk()) {
            when (node.kind) {
                "element" -> {
                    val start = node.child("start_tag", "self_closing_tag") ?: continue
                    val id = start.children
                        .firstOrNull { it.kind == "attribute" && it.child("attribute_name")?.let { n -> tree.text(n) } == "id" }
                        ?.let { attr -> (attr.child("quoted_attribute_value")?.child("attribute_value") ?: attr.child("attribute_value"))?.let { tree.text(it) } }
                    if (!id.isNullOrBlank()) {
                        val name = "#$id"
                        symbols += ParsedSymbol(
                            ids.id(path, owner, name, "element"), name, owner, "element", false,
                            language.id, path, node.startLine, node.endLine,
                            tree.firstLine(node), tree.text(node).take(MAX_SNIPPET),
                        )
                    }
                }
                "script_element" -> {
                    val type = node.child("start_tag")?.children
                        ?.firstOrNull { it.kind == "attribute" && it.child("attribute_name")?.let { n -> tree.text(n) } == "type" }
                        ?.let { tree.text(it) }.orEmpty()
                    val lang = node.child("start_tag")?.children
                        ?.firstOrNull { it.kind == "attribute" && it.child("attribute_name")?.let { n -> tree.text(n) } == "lang" }
                        ?.let { tree.text(it) }.orEmpty()
                    // One TypeScript script is enough to parse every script in the file as
                    // TypeScript, because all of them share one blanked text.
                    if ("ts" in lang || "typescript" in lang) typed = true
                    // Both checks are substring tests on the attribute's full text. A script with
                    // no type attribute counts as JavaScript.
                    if ((type.isBlank() || "javascript" in type || "module" in type)) {
                        node.child("raw_text")?.let(scripts::add)
                    }
                }
            }
        }

        val calls = mutableListOf<ParsedCall>()
        val typeRefs = mutableListOf<ParsedTypeRef>()
        var hasError = tree.hasError
        if (scripts.isNotEmpty()) {
            // Blank every non-script character (keeping newlines) so line numbers in the
            // script tree map straight back to the real file.
            val blank = StringBuilder(source.length)
            var cursor = 0
            // The tree reports UTF-8 byte offsets, but substring works on chars. For example, in
            // "aéb" the "b" starts at byte 3 and char 2, because "é" takes two bytes.
            for (raw in scripts.map { byteToChar(tree.bytes, it.startByte) to byteToChar(tree.bytes, it.endByte) }) {
                // Scripts must arrive in document order and must not overlap. If a start fell
                // before cursor, substring would throw.
                for (ch in source.substring(cursor, raw.first)) blank.append(if (ch == '\n') '\n' else ' ')
                blank.append(source, raw.first, raw.second)
                cursor = raw.second
            }
            for (ch in source.substring(cursor)) blank.append(if (ch == '\n') '\n' else ' ')

            val scriptLang = if (typed) Language.TYPESCRIPT else Language.JAVASCRIPT
            val scriptTree = SyntaxParser.parse(scriptLang.id, blank.toString()).also { trees(scriptLang, it) }
            hasError = hasError || scriptTree.hasError
            val extractor =
                Extractor(path, scriptLang, scriptTree, language)
                    .also { it.run() }
            symbols += extractor.symbols
            calls += extractor.calls
            typeRefs += TypeReferences(scriptLang, scriptTree).collect()
        }
        val own = owned(symbols)
        return ParsedSource(
            path, language, symbols, calls, Chunker.chunks(path, lines, symbols), lines.size, hasError,
            typeRefs = typeRefs.filter { it.kind == TypeRefKind.IMPORT || it.name !in own },
            ownTypeRefs = typeRefs.filter { it.kind != TypeRefKind.IMPORT && it.name in own },
        )
    }

    /** Converts a UTF-8 byte offset into the matching char offset of the decoded text. */
    private fun byteToChar(bytes: ByteArray, byteOffset: Int): Int =
        String(bytes, 0, byteOffset.coerceIn(0, bytes.size), Charsets.UTF_8).length

    /** File basename without extension — the file's symbol owner. */
    fun fileOwner(path: String): String = path.substringAfterLast('/').substringBeforeLast('.')

    /** Stable hex digest of a string: the first 8 bytes of its SHA-256. */
    fun stableId(value: String): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Eight bytes give 16 lowercase hex chars. A negative byte still formats as two digits, so
        // -1 becomes "ff".
        return hash.take(8).joinToString("") { "%02x".format(it) }
    }
}

/**
 * Heuristic parsing primitives: recognising identifiers and receiver references from source text,
 * and the AST helpers (`normalizeReceiver`, `declaredNames`) used over syntax trees.
 */

/** A bare identifier: what a receiver reduces to once qualifiers are stripped. */
val IDENTIFIER = Regex("[A-Za-z_\$][A-Za-z0-9_\$]*")

/** Node kinds that carry a name. */
val NAME_KINDS: Set<String> =
  setOf(
    "identifier",
    "simple_identifier",
    "type_identifier",
    "property_identifier",
    "field_identifier",
    "name",
    "constant",
    "namespace_identifier",
    "shorthand_property_identifier",
    "private_property_identifier",
    "destructor_name",
    "operator_name",
  )

/**
 * Accepts a leading letter, digit or underscore, then any run of those plus dots and hyphens.
 */
val MAKE_TARGET = Regex("[A-Za-z0-9_][A-Za-z0-9_.-]*")

/** Expression kinds that denote function values. */
val FUNCTION_VALUES: Set<String> =
  setOf("arrow_function", "function_expression", "function", "generator_function")

/**
 * Reduce receiver text to a bare identifier, or null when it is not a plain reference.
 *
 * Self-references (`this`, `self`, `$this`, `super`, `Self`) map to `"this"`. Text containing a call
 * or an index yields null; otherwise the last segment of a qualified chain is taken, stripped of
 * sigils and trailing `!`/`?`, and kept only if it is an identifier.
 */
fun normalizeReceiver(text: String): String? {
  val trimmed = text.trim()
  // Every self-reference spelling collapses to one key, so `self` and `$this` compare equal to
  // `this`.
  if (trimmed in setOf("this", "self", "\$this", "super", "Self")) return "this"
  // A call or index means the value is computed, so `a().b` yields null rather than `b`.
  if ('(' in trimmed || '[' in trimmed) return null
  // For example, `@obj?.name!!` reduces to `name` and `$p->field` to `field`.
  val last =
    trimmed
      .split(".", "->", "::", "?.")
      .last()
      .trim()
      .removePrefix("@")
      .removePrefix("\$")
      .removePrefix("&")
      .removePrefix("*")
      .trimEnd('!', '?')
  // Empty or blank text leaves an empty segment, which fails the match and yields null.
  return if (last.matches(IDENTIFIER)) last else null
}

/**
 * The names a declaration binds. C/C++ hides the name in a `(pointer_)declarator` chain and Swift
 * in a `pattern`.
 */
fun declaredNames(node: SyntaxNode, tree: SyntaxTree): List<String> {
  // The first present field wins, so `name` is preferred over `declarator`.
  val target =
    node.field("name")
      ?: node.field("declarator")
      ?: node.field("pattern")
      ?: node.field("left")
      ?: node.child("variable_declaration", "directly_assignable_expression", "simple_identifier", "identifier", "property_element", "variable_name")
      ?: return emptyList()
  // Declarator chains take the first identifier in depth-first order, and that text is not passed
  // through normalizeReceiver.
  return when (target.kind) {
    "property_element" ->
      listOfNotNull(target.field("name")?.let { normalizeReceiver(tree.text(it)) })
    "pattern" ->
      listOfNotNull(
        (target.field("bound_identifier") ?: target.firstNamed())
          ?.let { normalizeReceiver(tree.text(it)) },
      )
    "directly_assignable_expression" ->
      listOfNotNull(normalizeReceiver(tree.text(target)))
    "reference_declarator",
    "init_declarator",
    "pointer_declarator",
    "array_declarator" ->
      listOfNotNull(
        target.walk().firstOrNull { it.kind == "identifier" || it.kind == "field_identifier" }
          ?.let { tree.text(it) },
      )
    "variable_declaration" ->
      declaredNames(target, tree)
    "expression_list" ->
      target.children.mapNotNull { normalizeReceiver(tree.text(it)) }
    else ->
      listOfNotNull(normalizeReceiver(tree.text(target.field("name") ?: target)))
  }
}
