/*
 * Extracts import paths from source text in several languages and returns them without empty
 * entries or duplicates. Markup goes through page, which parses script contents as TypeScript or
 * JavaScript before passing them to code. Groovy is parsed with the Java grammar and read by
 * javaImports. Other languages use their own grammar and are dispatched by code, which reuses
 * TypeReferences for Kotlin, Java, the JavaScript family, Python and Go, and walks the tree
 * directly for Rust and Scala.
 */
package com.altatix.sourceparser

internal object ImportPaths {
    fun of(language: Language, source: String): List<String> = (if (language in Language.MARKUP) page(language, source)
    else if (language == Language.GROOVY) javaImports(SyntaxParser.parse(Language.JAVA.id, source))
    else code(language, SyntaxParser.parse(language.id, source)))
        .filter(String::isNotEmpty)
        .distinct()

    private fun code(language: Language, tree: SyntaxTree): List<String> = when (language) {
        Language.KOTLIN, Language.JAVA -> references(language, tree).map { reference ->
            val qualifier = reference.qualifier.orEmpty()
            // A qualified named import joins as qualifier "a.b" with name "C" giving "a.b.C", a
            // wildcard keeps just "a.b", and with no qualifier only the name is used.
            if (reference.name != "*" && qualifier.isNotEmpty()) "$qualifier.${reference.name}" else qualifier.ifEmpty { reference.name }
        }
        // Module strings from dynamic import and require calls are appended after the static
        // imports.
        Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT -> references(language, tree).map { it.qualifier ?: it.name } + loaded(tree)
        Language.PYTHON, Language.GO -> references(language, tree).map { it.qualifier ?: it.name }
        Language.RUST -> tree.root.walk().flatMap { node ->
            when (node.kind) {
                "use_declaration" -> node.field("argument")?.let { tree.roots(it) } ?: emptyList()
                "extern_crate_declaration" -> listOfNotNull(node.field("name")?.let(tree::text))
                else -> emptyList()
            }
        }.toList()
        Language.SCALA -> tree.root.walk().filter { it.kind == "import_declaration" }.flatMap { tree.scalaPaths(it) }.toList()
        else -> emptyList()
    }

    private fun references(language: Language, tree: SyntaxTree): List<ParsedTypeRef> = TypeReferences(language, tree).collect().filter { it.kind == TypeRefKind.IMPORT }

    private fun loaded(tree: SyntaxTree): List<String> = tree.root.walk().filter { it.kind == "call_expression" }.mapNotNull {
        val function = it.field("function") ?: return@mapNotNull null
        // Only calls whose callee is the import node or an identifier spelled require are kept.
        if (function.kind != "import" && !(function.kind == "identifier" && tree.text(function) == "require")) return@mapNotNull null
        val value = it.field("arguments")?.firstNamed()?.takeIf { node -> node.kind == "string" || node.kind == "template_string" } ?: return@mapNotNull null
        // Only literal paths made purely of string fragments are kept
        if (value.children.any { child -> child.kind != "string_fragment" }) null else value.children.joinToString("", transform = tree::text)
    }.toList()

    /**
     * Yields the leading segment of each Rust use path by following path, then name, then list, so
     * use a::b::{c, d} gives only "a", while a top-level {x, y} gives both.
     */
    private fun SyntaxTree.roots(node: SyntaxNode): List<String> = when (node.kind) {
        "identifier", "self", "crate", "super" -> listOf(text(node))
        "use_list" -> node.children.filterNot(SyntaxNode::isComment).flatMap { roots(it) }
        "use_wildcard" -> node.firstNamed()?.let { roots(it) } ?: emptyList()
        else -> (node.field("path") ?: node.field("name") ?: node.field("list"))?.let { roots(it) } ?: emptyList()
    }

    private fun SyntaxTree.scalaPaths(statement: SyntaxNode): List<String> {
        val parts = mutableListOf<MutableList<String>>()
        var previous: SyntaxNode? = null
        statement.fields("path").forEach { node ->
            // Path parts separated only by a dot belong to the same import path
            val combine = previous?.let { String(bytes, it.endByte, node.startByte - it.endByte).trim() == "." } ?: false
            // A gap other than a lone dot after trimming starts a new group, and each group is
            // later joined back into one dotted path.
            if (!combine) parts.add(mutableListOf())
            parts.last() += text(node)
            previous = node
        }
        return parts.map { it.joinToString(".") }
    }

    private fun javaImports(tree: SyntaxTree): List<String> = tree.root.children.filter { it.kind == "import_declaration" }.mapNotNull { declaration ->
        val path = declaration.child("scoped_identifier", "identifier") ?: return@mapNotNull null
        // Whitespace is removed so that a path split across lines reads as one.
        val text = tree.text(path).filterNot(Char::isWhitespace)
        val static = String(tree.bytes, declaration.startByte, path.startByte - declaration.startByte).contains("static")
        // A static import without an asterisk names a member, so "static a.B.m" gives "a.B"; a
        // path with no dot becomes empty and is filtered out in of.
        if (static && declaration.child("asterisk") == null) text.substringBeforeLast('.', "") else text
    }

    private fun page(language: Language, source: String): List<String> {
        val tree = SyntaxParser.parse(language.id, source)
        return tree.root.walk().filter { it.kind == "script_element" }.flatMap { script ->
            val start = script.child("start_tag")
            val attributes = start?.children.orEmpty().filter { it.kind == "attribute" }.associate { attribute ->
                val value = attribute.child("quoted_attribute_value")?.child("attribute_value") ?: attribute.child("attribute_value")
                // Names and values are lowercased and a missing value becomes empty; a repeated
                // attribute name keeps its last value.
                attribute.child("attribute_name")?.let(tree::text)?.lowercase().orEmpty() to value?.let(tree::text).orEmpty().lowercase()
            }
            val type = attributes["type"].orEmpty()
            val code = script.child("raw_text")?.let(tree::text).orEmpty()
            // A blank script is skipped, as is one whose type mentions neither javascript nor
            // module; no type counts as JavaScript.
            if (code.isBlank() || type.isNotBlank() && !type.contains("javascript") && !type.contains("module")) emptyList()
            else {
                val lang = attributes["lang"].orEmpty()
                val embedded = if (lang == "ts" || lang == "tsx" || lang == "typescript") Language.TYPESCRIPT else Language.JAVASCRIPT
                code(embedded, SyntaxParser.parse(embedded.id, code))
            }
        }.toList()
    }
}
