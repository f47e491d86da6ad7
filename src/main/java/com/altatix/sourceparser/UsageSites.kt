package com.altatix.sourceparser

/**
 * Describes usage places in a source file: what kind of use each one is and which
 * declaration encloses it.
 */
object UsageSites {

    /** Upper bound for the length of a name read off the page. */
    private const val MAX_NAME = 120

    private val FUNCTION_VALUES = setOf(
        "arrow_function",
        "function_expression",
        "function",
        "lambda",
        "lambda_literal",
        "closure_expression",
    )

    /** Node kinds that contain code again; a name inside one is an expression, not prose. */
    private val INTERPOLATIONS = listOf("substitution", "interpolat", "string_template_expression", "template_expression")

    private val IMPORTS = setOf(
        "use_declaration", "using_directive", "preproc_include", "namespace_use_declaration",
    )

    /** Call node kinds recognised besides the language's own. */
    private val CALLS = setOf(
        "call_expression", "call", "method_invocation",
        "new_expression", "object_creation_expression", "invocation_expression",
    )

    /** The fields a receiver, rather than the called thing, sits under. */
    private val RECEIVERS = setOf("object", "receiver", "operand", "argument", "arguments")

    private val ARGUMENT_FIELDS = setOf("arguments", "args", "body", "argument")

    private val ASSIGNS = listOf("assignment", "update_expression", "augmented", "compound_assignment")

    private val DECLARES = listOf(
        "declaration", "definition", "declarator", "parameter", "property_signature", "enum_entry",
    )

    private val VARIABLES = setOf(
        "variable_declaration", "parameter", "class_parameter", "pattern_binding",
    )

    /** Parent kinds that make a leaf a use of a type. */
    private val TYPE_HOLDERS = setOf(
        "type", "user_type", "generic_type", "type_annotation", "nullable_type",
        "type_arguments", "type_argument", "type_projection", "scoped_type_identifier",
        "qualified_type", "union_type", "intersection_type", "array_type", "type_list",
        "super_interfaces", "superclass", "delegation_specifier", "extends_clause",
        "implements_clause", "type_constraint", "type_test", "constructor_invocation",
        "class_heritage", "base_list", "annotation", "marker_annotation",
    )

    /** Languages whose constructions and calls share a shape, so a call to a type reads as one. */
    private val CALLS_CONSTRUCT = setOf(Language.KOTLIN, Language.PYTHON, Language.SWIFT)

    /**
     * One [UsageSite] per place, in the order given.
     * Files without a parser come back with `reference` and no context.
     */
    fun describe(path: String, source: String, places: List<UsagePlace>): List<UsageSite> {
        if (places.isEmpty()) return emptyList()
        val lines = source.split('\n')
        val language = Language.forFile(path) { source }?.takeIf { it.code }

        // A parser failure is treated like a file without a parser.
        val parsed = language?.let { runCatching { SyntaxParser.parse(it.id, source) }.getOrNull() }
        if (language == null || parsed == null) {
            return places.map { UsageSite(UsageKind.REFERENCE, null, lineAt(lines, it.line)) }
        }

        val lineStarts = lineStarts(source)

        return places.map { point ->
            val leaf = byteOf(source, lineStarts, point)?.let { leafAt(parsed.root, it) }
            val line = lineAt(lines, point.line)
            // No leaf, or only the root: a plain reference.
            if (leaf == null || leaf === parsed.root) {
                UsageSite(UsageKind.REFERENCE, null, line)
            } else {
                val kind = Reading(language, parsed).kind(leaf)
                UsageSite(
                    kind,
                    container(language, parsed, leaf),
                    line,
                    when (kind) {
                        UsageKind.CALL, UsageKind.NEW, UsageKind.DECLARATION -> parsed.text(leaf)
                        else -> null
                    },
                    when (kind) {
                        // The start line of the nearest enclosing call, which can differ from the
                        // usage line when the callee spans lines.
                        UsageKind.CALL, UsageKind.NEW -> leaf.ancestors().firstOrNull { isCall(language, it) }?.startLine
                        else -> null
                    },
                )
            }
        }
    }

    /** 0-based lines of the page, one trailing `\r` dropped. */
    private fun lineAt(lines: List<String>, line: Int): String =
        lines.getOrNull(line)?.removeSuffix("\r") ?: ""

    private fun isCall(language: Language, node: SyntaxNode): Boolean =
        node.kind in language.calls || node.kind in CALLS

    // -----------------------------------------------------------------------------------
    // Positions. The host speaks characters, tree-sitter bytes: turn one point into the other.

    /**
     * UTF-8 byte offset of a 0-based point, or `null` when the point is not on the page.
     */
    private fun byteOf(source: String, lineStarts: IntArray, point: UsagePlace): Int? {
        val start = lineStarts.getOrNull(point.line) ?: return null
        // The last line has no following start and runs to the end of the source.
        val end = lineStarts.getOrNull(point.line + 1)?.let { it - 1 } ?: source.length
        // The line's own '\n' is excluded, so a point on it or past the line's end is off the
        // page. For "ab\ncd", line 0 allows characters 0 and 1 only.
        if (point.character !in 0 until (end - start)) return null

        var byte = 0
        var offset = 0
        // Counts UTF-8 bytes per UTF-16 unit: "a" adds 1, "é" 2, "€" 3, and a surrogate pair 4 in
        // one step, so "é€x" puts x at byte 5. A lone surrogate counts 3.
        while (offset < start + point.character) {
            val char = source[offset]
            byte += when {
                char < '\u0080' -> 1
                char < '\u0800' -> 2
                char.isHighSurrogate() && offset + 1 < source.length && source[offset + 1].isLowSurrogate() -> {
                    offset++
                    4
                }
                else -> 3
            }
            offset++
        }
        return byte
    }

    /** Start offset of every line in the page. */
    private fun lineStarts(source: String): IntArray {
        val starts = ArrayList<Int>()
        starts.add(0)
        for (index in source.indices) if (source[index] == '\n') starts.add(index + 1)
        return starts.toIntArray()
    }

    /** The deepest node containing [byte]; descends by containment. */
    private fun leafAt(root: SyntaxNode, byte: Int): SyntaxNode {
        var node = root
        // End bytes are exclusive, so at the boundary between two tokens the one starting there
        // wins. The loop stops at the first node with no child covering the byte, which may be the
        // root when the byte lies in whitespace.
        while (true) node = node.children.firstOrNull { byte in it.startByte until it.endByte } ?: return node
    }

    // -----------------------------------------------------------------------------------
    // Where a usage sits.

    /**
     * The declaration enclosing the use, read from the tree: the enclosing type and
     * function joined with a dot, the function left out when it repeats the type's name.
     */
    private fun container(language: Language, tree: SyntaxTree, leaf: SyntaxNode): String? {
        val ancestors = leaf.ancestors().toList()
        val function = ancestors.firstOrNull {
            it.kind in language.functions || (it.kind in FUNCTION_VALUES && it.parent?.field("name") != null)
        }
        val method = function?.let { nameOf(tree, it) }
        val type = ancestors.firstOrNull { it.kind in language.types }?.let { nameOf(tree, it) }

        // A function named like its type, such as a constructor, is left out. Type Foo with method
        // bar gives "Foo.bar". Method Foo gives "Foo". Neither found gives null.
        val frame = method?.takeIf { it != type }

        return listOfNotNull(type, frame).joinToString(".").ifEmpty { null }
    }

    private fun nameOf(tree: SyntaxTree, node: SyntaxNode): String? {
        val name = node.field("name")
            // Otherwise the first child whose kind mentions an identifier.
            ?: node.children.firstOrNull { "identifier" in it.kind }
            // A name nested under `declarator`: the last identifier in it.
            ?: node.field("declarator")?.walk()?.lastOrNull { it.kind == "identifier" || it.kind == "field_identifier" }
            // A function value takes its name from the node that holds it.
            ?: node.parent?.field("name")
            ?: return null
        // Names that are blank, over MAX_NAME characters or span lines yield null.
        return tree.text(name).trim()
            .takeIf { it.isNotEmpty() && it.length <= MAX_NAME && '\n' !in it }
    }

    /** Reads one leaf; the parse and the language are fixed for the whole page. */
    private class Reading(private val language: Language, private val tree: SyntaxTree) {

        fun kind(leaf: SyntaxNode): UsageKind {
            val path = generateSequence(leaf) { it.parent }.toList()

            // Order matters: text first, then import, declaration, call, write and type. A name in
            // an import call or a declaration is never reported as a call.
            if (inText(path)) return UsageKind.REFERENCE
            if (path.any { isImport(it.kind) }) return UsageKind.IMPORT
            if (isDeclaration(leaf)) return UsageKind.DECLARATION

            return called(leaf, path) ?: when {
                written(leaf, path) -> UsageKind.WRITE
                typed(leaf) -> UsageKind.TYPE
                else -> UsageKind.REFERENCE
            }
        }

        /** Inside a string or a comment the name is prose, whatever grammar surrounds it. */
        private fun inText(path: List<SyntaxNode>): Boolean {
            for (node in path) {
                // Checked before the string test on every node, walking outward, so the nearest
                // enclosing node decides. A name inside `${...}` in a string counts as code, and
                // "string_template_expression", which contains "string", is still code.
                if (INTERPOLATIONS.any { node.kind.contains(it) }) return false
                if (node.isComment || node.kind.contains("string")) return true
            }
            return false
        }

        private fun isImport(kind: String): Boolean = "import" in kind || kind in IMPORTS

        private fun isDeclaration(leaf: SyntaxNode): Boolean {
            val parent = leaf.parent ?: return false
            if (parent.kind in language.calls) return false
            if (parent.kind in language.types || parent.kind in language.functions) {
                return parent.field("name") === leaf || parent.field("name") == null &&
                    parent.children.firstOrNull { "identifier" in it.kind } === leaf
            }
            if (leaf.field == "name" && DECLARES.any { it in parent.kind }) return true
            // Kotlin's grammar has no fields: a variable or parameter is named by its first
            // identifier, and what follows it is a value.
            return parent.kind in VARIABLES && leaf.field == null && parent.children.firstOrNull { "identifier" in it.kind } === leaf
        }

        private fun called(leaf: SyntaxNode, path: List<SyntaxNode>): UsageKind? {
            val connection = path.indexOfFirst { it !== leaf && isCall(language, it) }
            // path[0] is the leaf itself and is skipped, so this only rejects "no call above".
            if (connection < 1) return null
            val call = path[connection]
            val below = path[connection - 1]
            // The name sits in the argument list, not in what is called.
            if (below.isArguments()) return null
            val agent = if (below === leaf) {
                leaf.field !in RECEIVERS
            } else {
                // Only the last token of the callee is the called thing. In `a.b.c()` only `c`
                // ends where the callee ends, so `a` and `b` stay references. A generic type is
                // called by its name, which ends before its type arguments.
                val callee = if (below.kind == "generic_type") below.firstNamed() ?: below else below
                callee.endByte == leaf.endByte && below.field !in RECEIVERS
            }
            if (!agent) return null
            val spelling = tree.text(leaf)
            return when {
                "creation" in call.kind || "new" in call.kind -> UsageKind.NEW
                // "Foo" and "F" read as types, "FOO" and "MAX_1" do not.
                language in CALLS_CONSTRUCT && spelling.looksLikeType() -> UsageKind.NEW
                else -> UsageKind.CALL
            }
        }

        private fun SyntaxNode.isArguments(): Boolean = field in ARGUMENT_FIELDS ||
            "argument" in kind || "lambda" in kind || kind == "call_suffix"

        private fun written(leaf: SyntaxNode, path: List<SyntaxNode>): Boolean {
            val write = path.indexOfFirst { it !== leaf && ASSIGNS.any { a -> a in it.kind } }
            // No assignment above, so only a parent whose kind mentions "assignable" marks a
            // write.
            if (write < 1) return leaf.parent?.kind?.contains("assignable") == true
            val assignment = path[write]
            val below = path[write - 1]
            // The leaf must end the target, so in `a.b = 1` only `b` is written.
            if (below.endByte != leaf.endByte) return false
            if ("update" in assignment.kind) return true
            if (below.kind.contains("assignable")) return true
            return below.field == "left" ||
                below.field == null && assignment.firstNamed() === below && assignment.children.size > 1
        }

        private fun typed(leaf: SyntaxNode): Boolean {
            if ("type" in leaf.kind) return true
            val parent = leaf.parent ?: return false
            return parent.kind in TYPE_HOLDERS ||
                parent.kind.endsWith("_type") && parent.kind !in language.calls
        }

        /** A capitalised name that is not all capitals, digits and underscores reads as a type. */
        private fun String.looksLikeType(): Boolean =
            firstOrNull()?.isUpperCase() == true &&
                (length <= 1 || !all { it.isUpperCase() || it == '_' || it.isDigit() })
    }
}
