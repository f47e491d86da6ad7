package com.altatix.sourceparser

import com.altatix.sourceparser.TypeRefKind.ACCESS
import com.altatix.sourceparser.TypeRefKind.ANNOTATION
import com.altatix.sourceparser.TypeRefKind.CONSTRUCT
import com.altatix.sourceparser.TypeRefKind.GENERIC
import com.altatix.sourceparser.TypeRefKind.IMPORT
import com.altatix.sourceparser.TypeRefKind.OTHER
import com.altatix.sourceparser.TypeRefKind.PARAMETER
import com.altatix.sourceparser.TypeRefKind.PROPERTY
import com.altatix.sourceparser.TypeRefKind.RETURN
import com.altatix.sourceparser.TypeRefKind.SUPERTYPE
import com.altatix.sourceparser.TypeRefKind.VARIABLE

/**
 * The types a parsed file refers to, and the package or namespace it declares, read by node kind
 * and field as [TypeHints] and [UsageSites] read the trees. Kotlin's grammar has no fields and is
 * read by kind alone.
 */
internal class TypeReferences(private val language: Language, private val tree: SyntaxTree) {
    /** The file's package or namespace, set by [collect]; null where it declares none. */
    var pkg: String? = null
        private set

    private val refs = ArrayList<ParsedTypeRef>()

    /** Every reference in source order, each once: the walk skips what a reference was read from. */
    fun collect(): List<ParsedTypeRef> {
        refs.clear()
        pkg = null
        if (language.types.isEmpty()) return emptyList()
        var skip = IntRange.EMPTY
        for (node in tree.root.walk()) {
            if (node.startByte >= skip.first && node.endByte <= skip.last) continue
            read(node)?.let { skip = it }
        }
        return refs.toList()
    }

    /** Reads one node; returns the byte range the walk then skips, or null. */
    private fun read(node: SyntaxNode): IntRange? {
        if (imports(node)) return node.startByte..node.endByte
        if (node.kind in PACKAGES && language in PACKAGED) {
            val name = node.field("name") ?: node.children.firstOrNull { it.isNamed && !it.isComment } ?: return null
            if (pkg == null) pkg = text(name).filterNot(Char::isWhitespace)
            return name.startByte..name.endByte
        }
        if (declares(node)) return node.startByte..node.endByte
        if (isHead(node)) return kind(node).let { (kind, family) -> emit(node, kind, family) }
        // A capitalised plain call constructs the type it names, by the convention Extractor uses.
        val callee = (node.field("function") ?: node.firstNamed())?.takeIf { language in CALLS_CONSTRUCT && node.kind in language.calls }
        if (callee != null && callee.kind in setOf("identifier", "simple_identifier") && text(callee).firstOrNull()?.isUpperCase() == true) return emit(callee, CONSTRUCT)
        // `Foo.bar`, `Foo::bar`, `[Foo bar]`: a receiver named like a type receives a static access.
        val field = RECEIVERS[node.kind] ?: return null
        val target = (if (field.isEmpty()) node.firstNamed() else node.field(field)) ?: return null
        if (target.kind !in RECEIVER_NAMES || node.field == "declarator") return null
        // A value's name, `tree` of `tree::text`, is passed over.
        if (language != Language.PHP && !looksLikeType(text(target))) return target.startByte..target.endByte
        val method = (node.field("method") ?: node.field("name"))?.let(::text)
        return emit(target, if (method in CREATORS) CONSTRUCT else ACCESS)
    }

    /** A type name that makes no reference: the name a declaration gives, or Kotlin's `this@label`. */
    private fun declares(node: SyntaxNode): Boolean {
        if (node.kind !in TYPE_NAMES) return false
        val parent = node.parent ?: return false
        if (node.field == "declarator" || parent.kind == "this_expression") return true
        // `struct Foo *p` names a struct declared elsewhere; only one with a body declares it.
        if (parent.kind in SPECIFIERS && parent.field("body") == null) return false
        val first = parent.children.firstOrNull { it.kind in TYPE_NAMES } === node
        if (parent.kind == "type_parameter" || parent.kind.endsWith("type_parameter_declaration")) return first
        return (parent.kind in language.types || parent.kind in DECLARING || parent.kind in SPECIFIERS) &&
            (node.field == "name" || node.field == null && first && parent.field("name") == null)
    }

    /** Whether a node is the whole name of a type: a type name, or a plain name where a type stands. */
    private fun isHead(node: SyntaxNode): Boolean {
        if (node.kind in TYPE_NAMES) return true
        if (node.kind !in PLAIN_NAMES) return false
        val parent = node.parent ?: return false
        return node.field in TYPE_FIELDS || parent.kind in TYPE_SLOTS || parent.field == "superclasses" ||
            parent.kind == "attribute" && language in ATTRIBUTES ||
            // Python writes unions and qualified generics as expressions inside its `type`.
            parent.kind in TYPE_EXPRESSIONS && parent.ancestors().firstOrNull { it.kind !in TYPE_EXPRESSIONS }?.kind == "type"
    }

    /** The kind and family of a type name, read off the first node above it that is no part of the type. */
    private fun kind(head: SyntaxNode): Pair<String, String> {
        var child = head
        var holder = head.parent ?: return OTHER to ""
        while (transparent(holder, child)) {
            child = holder
            holder = holder.parent ?: return OTHER to ""
        }
        val k = holder.kind
        supertype(holder, child)?.let { return SUPERTYPE to it }
        return when {
            child.field in RETURN_FIELDS -> RETURN
            k in TYPE_ARGUMENTS && holder.parent?.kind != "type_assertion" || k == "type_parameter" && holder.parent?.kind == "generic_type" -> GENERIC
            k == "annotation" || k == "marker_annotation" || k == "attribute" && language in ATTRIBUTES -> ANNOTATION
            k in CONSTRUCTIONS -> CONSTRUCT
            // A C declaration of a function, whose declarator holds the parameters.
            (k == "declaration" || k == "field_declaration") &&
                generateSequence(holder.field("declarator")) { it.field("declarator") }.any { it.kind == "function_declarator" } -> RETURN
            "parameter" in k && "type_parameter" !in k || k in CATCHES -> if (holder.parent?.field == "result") RETURN else PARAMETER
            k in FIELDS -> PROPERTY
            k in VARIABLES -> variable(holder)
            // Kotlin writes a receiver type before the parameters and the return type after them.
            k in language.functions || k in SIGNATURES ->
                if (language != Language.KOTLIN || holder.children.indexOf(child) > holder.children.indexOfFirst { it.kind == "function_value_parameters" }) RETURN else OTHER
            else -> OTHER
        } to ""
    }

    private fun transparent(holder: SyntaxNode, child: SyntaxNode): Boolean {
        val k = holder.kind
        return k == "type" || k.endsWith("_type") && k !in OPAQUE_TYPES || k in TYPE_NAMES || k in TYPE_PARTS ||
            k == "generic_specifier" && child.kind != "type_name" || k == "subscript" && child.field == "value" ||
            k in SPECIFIERS && holder.field("body") == null
    }

    /** The family of a supertype's holder, or null when the holder holds no supertype. */
    private fun supertype(holder: SyntaxNode, child: SyntaxNode): String? = SUPERTYPES[holder.kind] ?: when {
        child.field == "superclass" -> "extends"
        holder.field == "superclasses" || holder.kind == "impl_item" && child.field == "trait" ||
            holder.kind == "interface_type" || holder.kind == "use_declaration" ||
            holder.kind in setOf("parameterized_arguments", "trait_bounds") && holder.parent?.kind in language.types -> ""
        else -> null
    }

    /** A declared variable is a property where a type holds it, a local where a function or block does. */
    private fun variable(holder: SyntaxNode): String {
        if (holder.parent?.kind?.contains("parameter") == true) return PARAMETER
        val scope = holder.ancestors().firstOrNull {
            it.kind in language.types || it.kind in language.functions || it.kind in SCOPES && it.parent?.kind !in language.types
        }
        return when {
            scope != null -> if (scope.kind in language.types) PROPERTY else VARIABLE
            holder.kind == "property_declaration" || holder.parent?.kind == "property_declaration" -> PROPERTY
            else -> VARIABLE
        }
    }

    /** Adds the reference a name makes; returns the range the walk then skips. */
    private fun emit(head: SyntaxNode, kind: String, family: String = ""): IntRange {
        val leaf = last(head)
        val name = text(leaf)
        if (name.firstOrNull()?.let { it.isLetter() || it == '_' } == true && name != "Self" && name != "var") {
            refs += ParsedTypeRef(name, leaf.startLine, kind, qualifier(head, leaf), null, family)
        }
        return head.startByte..leaf.endByte
    }

    /** The last segment of a name, without its type arguments. */
    private fun last(node: SyntaxNode): SyntaxNode =
        (node.field("name") ?: node.field("property") ?: node.field("attribute")
            ?: node.children.lastOrNull { it.kind !in TYPE_ARGUMENTS && !it.isComment })?.let(::last) ?: node

    /** What is written before a name's last segment, without the separator. */
    private fun qualifier(head: SyntaxNode, name: SyntaxNode): String? =
        String(tree.bytes, head.startByte, name.startByte - head.startByte, Charsets.UTF_8)
            .filterNot(Char::isWhitespace).trimEnd('.', ':', '\\').ifEmpty { null }

    private fun text(node: SyntaxNode): String = tree.text(node)

    private fun looksLikeType(name: String): Boolean =
        name.firstOrNull()?.isUpperCase() == true && (name.length == 1 || !name.all { it.isUpperCase() || it.isDigit() || it == '_' })

    // ---- imports ----

    private fun import(name: String, at: SyntaxNode, qualifier: String?, alias: String? = null) {
        refs += ParsedTypeRef(name, at.startLine, IMPORT, qualifier?.ifEmpty { null }, alias)
    }

    /** `import a.b.C`: the last segment of a dotted path as the name, the others as the qualifier. */
    private fun dotted(path: List<String>, at: SyntaxNode, alias: String? = null) {
        if (path.isNotEmpty()) import(path.last(), at, path.dropLast(1).joinToString("."), alias)
    }

    /** A module imported whole: its last path segment as the name, the path as the qualifier. */
    private fun module(path: String, at: SyntaxNode, alias: String? = null) = import(path.substringAfterLast('/'), at, path, alias)

    /** An import spelled as a qualified name. */
    private fun named(target: SyntaxNode, at: SyntaxNode, prefix: String?, separator: String, alias: String?) {
        val name = last(target)
        import(text(name), at, listOfNotNull(prefix, qualifier(target, name)).joinToString(separator), alias)
    }

    private fun unquoted(node: SyntaxNode): String = text(node).trim().trim('"', '\'', '`', '<', '>')

    /** A string literal's text when it is only text, without interpolation; else null. */
    private fun literal(node: SyntaxNode?): String? = node?.takeIf { n ->
        "string" in n.kind && n.children.all { it.kind == "string_fragment" || it.kind == "string_content" }
    }?.let(::unquoted)

    /** Adds the references an import makes; false when the node imports nothing. */
    private fun imports(node: SyntaxNode): Boolean {
        val alias = { n: SyntaxNode -> n.field("alias")?.let(::text) }
        when (node.kind) {
            "import_header" -> { // Kotlin
                val path = node.child("identifier")?.children.orEmpty().map(::text)
                if (node.child("wildcard_import") != null) import("*", node, path.joinToString("."))
                else dotted(path, node, node.child("import_alias")?.firstNamed()?.let(::text))
            }
            "import_declaration" -> when (language) {
                Language.JAVA -> {
                    val path = node.child("scoped_identifier", "identifier") ?: return true
                    if (node.child("asterisk") != null) import("*", node, text(path).filterNot(Char::isWhitespace))
                    else named(path, node, null, ".", null)
                }
                Language.GO -> node.walk().filter { it.kind == "import_spec" }.forEach { spec ->
                    spec.field("path")?.let { module(unquoted(it), spec, spec.field("name")?.let(::text)) }
                }
                Language.SCALA -> {
                    val path = node.fields("path").map(::text)
                    val selectors = node.child("namespace_selectors")?.children.orEmpty().filter { it.isNamed && !it.isComment }
                    if (node.child("namespace_wildcard") != null) import("*", node, path.joinToString("."))
                    else if (selectors.isEmpty()) dotted(path, node)
                    else selectors.forEach { import(text(it.field("name") ?: it).let { n -> if (n == "_") "*" else n }, it, path.joinToString("."), alias(it)) }
                }
                else -> dotted(node.child("identifier")?.children.orEmpty().map(::text), node) // Swift
            }
            "import_statement", "export_statement" -> if (language == Language.PYTHON) {
                node.fields("name").forEach {
                    val path = text(it.field("name") ?: it)
                    import(path.substringAfterLast('.'), it, path, alias(it))
                }
            } else {
                // A script imports, or re-exports, the names its clause binds, or the whole module.
                val source = node.field("source")?.let(::unquoted) ?: return false
                node.child("import_clause", "export_clause", "namespace_export")?.let { scripted(it, source) } ?: import("*", node, source)
            }
            "import_from_statement" -> {
                val module = node.field("module_name")?.let(::text)
                if (node.child("wildcard_import") != null) import("*", node, module)
                node.fields("name").forEach { import(text(it.field("name") ?: it), it, module, alias(it)) }
            }
            "use_declaration" -> if (language == Language.RUST) node.field("argument")?.let { used(it, null) } else return false
            "using_directive" -> // C#, whose `name` field is the alias
                named(node.children.lastOrNull { it.field != "name" && it.kind in PLAIN_NAMES } ?: return true, node, null, ".", node.field("name")?.let(::text))
            "using_declaration" -> { // C++: `using std::string;` and `using namespace std;`
                val target = node.children.lastOrNull { it.kind in PLAIN_NAMES } ?: return true
                if ("namespace" in String(tree.bytes, node.startByte, target.startByte - node.startByte, Charsets.UTF_8)) import("*", node, text(target))
                else named(target, node, null, "::", null)
            }
            "namespace_use_declaration" -> { // PHP, where a group's prefix stands before its braces
                val prefix = node.child("namespace_name")?.let(::text)
                node.walk().filter { it.kind == "namespace_use_clause" }.forEach { clause ->
                    clause.children.firstOrNull { it.field != "alias" && it.kind in PLAIN_NAMES }?.let { named(it, clause, prefix, "\\", alias(clause)) }
                }
            }
            "preproc_include", "module_import" -> module(node.field("path")?.let(::unquoted) ?: return true, node)
            "require_expression", "require_once_expression", "include_expression", "include_once_expression" ->
                module(literal(node.firstNamed()?.let { if (it.kind == "parenthesized_expression") it.firstNamed() else it }) ?: return false, node)
            "import_specification" -> // Dart, imported whole under an optional prefix
                import("*", node, node.walk().firstOrNull { it.kind == "uri" }?.let(::unquoted) ?: return true, node.child("identifier")?.let(::text))
            "call_expression" -> { // `require("m")` and `import("m")`
                val function = node.field("function") ?: return false
                if (language.family != "js" || function.kind != "import" && !(function.kind == "identifier" && text(function) == "require")) return false
                import("*", node, literal(node.field("arguments")?.firstNamed()) ?: return false)
            }
            "call" -> { // Ruby's `require "m"`
                if (language != Language.RUBY || node.field("receiver") != null || node.field("method")?.let(::text) !in REQUIRES) return false
                module(literal(node.field("arguments")?.firstNamed()) ?: return false, node)
            }
            else -> return false
        }
        return true
    }

    /** The names a script's import or export clause binds from [source]. */
    private fun scripted(clause: SyntaxNode, source: String) {
        for (node in clause.walk()) when (node.kind) {
            "import_specifier", "export_specifier" -> import(text(node.field("name") ?: continue), node, source, node.field("alias")?.let(::text))
            "namespace_import", "namespace_export" -> import("*", node, source, node.firstNamed()?.let(::text))
            "identifier" -> if (node.parent === clause) import(text(node), node, source)
        }
    }

    /** Rust's `use` tree: paths, lists, renames and wildcards under a [prefix]. */
    private fun used(node: SyntaxNode, prefix: String?) {
        val join = { path: SyntaxNode? -> listOfNotNull(prefix, path?.let(::text)).joinToString("::") }
        when (node.kind) {
            "scoped_identifier" -> import(text(node.field("name") ?: return), node, join(node.field("path")))
            "use_as_clause" -> node.field("path")?.let { named(it, node, prefix, "::", node.field("alias")?.let(::text)) }
            "use_wildcard" -> import("*", node, join(node.firstNamed()))
            "scoped_use_list" -> node.field("list")?.let { used(it, join(node.field("path"))) }
            "use_list" -> node.children.filterNot(SyntaxNode::isComment).forEach { used(it, prefix) }
            else -> import(text(node), node, prefix)
        }
    }

    private companion object {
        val PACKAGES = setOf(
            "package_declaration", "package_header", "package_clause", "namespace_declaration",
            "file_scoped_namespace_declaration", "namespace_definition",
        )
        val PACKAGED = setOf(Language.JAVA, Language.KOTLIN, Language.SCALA, Language.GO, Language.CSHARP, Language.PHP)

        val TYPE_NAMES = setOf(
            "type_identifier", "scoped_type_identifier", "qualified_type", "nested_type_identifier", "user_type",
            "stable_type_identifier",
        )

        /** Kinds that always name a type; kinds that name one where a type stands. */
        val PLAIN_NAMES = setOf(
            "identifier", "name", "constant", "qualified_name", "scope_resolution", "attribute", "member_expression",
            "scoped_identifier", "qualified_identifier", "generic_name",
        )

        /** Fields, and parents, that make a plain name a type. */
        val TYPE_FIELDS = setOf("type", "returns", "constructor", "superclass")
        val TYPE_SLOTS = setOf(
            "type", "named_type", "nullable_type", "array_type", "optional_type", "generic_type", "generic_name",
            "union_type", "intersection_type", "pointer_type", "base_list", "base_clause", "class_interface_clause",
            "class_heritage", "extends_clause", "implements_clause", "superclass", "type_argument_list",
            "object_creation_expression", "annotation", "marker_annotation", "use_declaration",
        )
        val TYPE_EXPRESSIONS = setOf("binary_operator", "subscript")

        /** Languages whose `attribute` is an annotation rather than a member access. */
        val ATTRIBUTES = setOf(Language.CSHARP, Language.PHP, Language.SWIFT)

        /** Parts of a type, besides `type` and `*_type`, that a name climbs through. */
        val TYPE_PARTS = setOf(
            "type_annotation", "type_projection", "type_name", "type_descriptor", "type_elem", "type_list", "wildcard",
            "method_type", "constructor_invocation", "explicit_delegation", "generic_name", "qualified_name",
            "qualified_identifier", "template_type", "function_type_parameters", "binary_operator", "annotated_type",
        )

        /** Types that declare members, whose names are no part of the type. */
        val OPAQUE_TYPES = setOf("struct_type", "interface_type", "object_type")

        val TYPE_ARGUMENTS = setOf(
            "type_arguments", "type_argument_list", "template_argument_list", "parameterized_arguments", "generic_specifier",
            "subscript",
        )

        val SUPERTYPES = mapOf(
            "superclass" to "extends", "extends_clause" to "extends", "extends_interfaces" to "extends",
            "extends_type_clause" to "extends", "class_heritage" to "extends", "base_clause" to "extends",
            "super_interfaces" to "implements", "implements_clause" to "implements",
            "class_interface_clause" to "implements", "interfaces" to "implements",
            "delegation_specifier" to "", "base_list" to "", "base_class_clause" to "", "inheritance_specifier" to "",
            "mixins" to "",
        )

        val CONSTRUCTIONS = setOf(
            "object_creation_expression", "new_expression", "composite_literal", "struct_expression",
            "instance_expression", "constructor_expression", "array_creation_expression", "const_object_expression",
        )

        val CATCHES = setOf("catch_block", "catch_declaration", "catch_clause")
        val RETURN_FIELDS = setOf("return_type", "result", "returns")

        val FIELDS = setOf(
            "field_declaration", "public_field_definition", "field_definition", "property_signature",
            "struct_declaration", "ordered_field_declaration_list", "constant_declaration",
        )

        /** Declarations whose type is a property's or a local's, by where they stand. */
        val VARIABLES = setOf(
            "property_declaration", "variable_declaration", "variable_declarator", "val_definition", "var_definition",
            "val_declaration", "var_declaration", "var_spec", "const_spec", "declaration", "assignment",
            "local_variable_declaration", "local_declaration_statement", "let_declaration",
            "initialized_variable_definition", "enhanced_for_statement", "foreach_statement", "for_statement",
            "const_item", "static_item",
        )

        /** Function-like kinds besides a language's functions. */
        val SIGNATURES = setOf(
            "method_signature", "abstract_method_signature", "function_signature", "function_signature_item",
            "method_declaration", "method_elem", "protocol_function_declaration", "arrow_function",
            "function_expression", "anonymous_function",
        )

        /** Blocks that make a declaration in them local, unless a type's body is the block. */
        val SCOPES = setOf(
            "block", "function_body", "statement_block", "compound_statement", "statements", "lambda_literal",
            "lambda_expression", "arrow_function", "closure_expression", "constructor_body", "anonymous_initializer",
        )

        /** Declarations, besides a language's types, whose name is a type name. */
        val DECLARING = setOf(
            "type_alias_declaration", "type_alias", "typealias_declaration", "type_item", "type_spec", "type_definition",
            "companion_object", "associated_type", "mapped_type_clause",
        )

        /** C's struct, enum, union and class specifiers: a declaration with a body, a reference without. */
        val SPECIFIERS = setOf("struct_specifier", "enum_specifier", "union_specifier", "class_specifier")

        val CALLS_CONSTRUCT = setOf(Language.KOTLIN, Language.SWIFT, Language.PYTHON)

        /** Expression kinds and their receiver's field; empty for the first named child. */
        val RECEIVERS = mapOf(
            "method_invocation" to "object", "field_access" to "object", "member_expression" to "object",
            "attribute" to "object", "member_access_expression" to "expression", "field_expression" to "value",
            "message_expression" to "receiver", "call" to "receiver", "scoped_identifier" to "path",
            "qualified_identifier" to "scope", "scoped_call_expression" to "scope",
            "scoped_property_access_expression" to "scope", "navigation_expression" to "", "method_reference" to "",
            "callable_reference" to "", "class_constant_access_expression" to "",
        )
        val RECEIVER_NAMES = setOf(
            "identifier", "simple_identifier", "constant", "name", "type_identifier", "namespace_identifier",
            "scope_resolution", "qualified_name",
        )

        /** Methods that construct their receiver: Ruby's and Rust's `new`, Objective-C's `alloc`. */
        val CREATORS = setOf("new", "alloc")
        val REQUIRES = setOf("require", "require_relative", "load")
    }
}
