package com.altatix.sourceparser

/**
 * Syntax-walking extraction over a parsed [SyntaxTree].
 */
object Declarations {
    /** The declaration enclosing [at], answered from a parsed [SyntaxTree]. Null when [at] isn't code,
     *  no declaration encloses it, or the grammar is missing. */
    fun at(path: String, source: String, at: UsagePlace): Declaration? {
        val parsed = parse(path, source) ?: return null
        val offset = parsed.offsets.byteOf(at) ?: return null
        val node = generateSequence(leafAt(parsed.tree.root, offset)) { it.parent }
            .firstOrNull { parsed.declares(it) } ?: return null
        return parsed.describe(node)
    }

    /** The member named [name] inside the type enclosing [at]; null when it doesn't
     *  parse or no such member exists. */
    fun member(path: String, source: String, at: UsagePlace, name: String): Declaration? {
        val parsed = parse(path, source) ?: return null
        val offset = parsed.offsets.byteOf(at) ?: return null
        val type = generateSequence(leafAt(parsed.tree.root, offset)) { it.parent }
            .firstOrNull { it.kind in parsed.language.types } ?: return null
        val declared = parsed.membersOf(type).firstOrNull { parsed.nameOf(it) == name } ?: return null
        return parsed.describe(declared)
    }

    private fun parse(path: String, source: String): Parsed? {
        val language = if (path.endsWith(".class")) Language.JAVA
        else Language.forFile(path.substringAfterLast('/')) { source } ?: return null
        // Parser failures become null instead of propagating.
        val tree = runCatching { SyntaxParser.parse(language.id, source) }.getOrNull() ?: return null
        return Parsed(language, tree, SourceOffsets(source), source.lines())
    }

    /** The smallest leaf the tree can name under [offset]. */
    private fun leafAt(root: SyntaxNode, offset: Int): SyntaxNode {
        var node = root
        // Ranges are end-exclusive, so an offset equal to a child's endByte selects the next
        // sibling; the loop stops at the deepest node with no containing child.
        while (true) node = node.children.firstOrNull { offset in it.startByte until it.endByte } ?: return node
    }

    /** One file's declarations, parsed once and shared across a batch of lookups. */
    internal class Parsed(val language: Language, val tree: SyntaxTree, val offsets: SourceOffsets, val lines: List<String>) {
        fun declares(node: SyntaxNode) =
            node.kind in language.types || node.kind in language.functions ||
                (node.parent != null && (node.kind.endsWith("_declaration") || node.kind.endsWith("_definition") || node.kind.endsWith("_signature")))

        fun describe(node: SyntaxNode): Declaration {
            val isType = node.kind in language.types
            return Declaration(
                name = nameOf(node) ?: node.kind,
                kind = node.kind,
                startLine = docStart(node),
                nameLine = nameNode(node)?.startLine ?: node.startLine,
                endLine = node.endLine,
                isType = isType,
                members = if (!isType) emptyList() else membersOf(node).map {
                    DeclaredMember(
                        name = nameOf(it) ?: it.kind,
                        kind = it.kind,
                        line = it.startLine,
                        signature = lines.getOrNull(it.startLine - 1)?.trim().orEmpty(),
                    )
                },
            )
        }

        /** A comment block directly above the declaration moves its start line up. */
        private fun docStart(node: SyntaxNode): Int {
            var siblings = node.parent?.children ?: return node.startLine
            var first = node.startLine
            var index = siblings.indexOf(node) - 1
            // Comments that end the node before count as siblings: Kotlin's grammar keeps those
            // after a package header or an import inside it.
            while (index >= 0 && !siblings[index].isComment && siblings[index].children.lastOrNull()?.endByte == siblings[index].endByte) {
                siblings = siblings[index].children
                index = siblings.size - 1
            }
            // Only a comment ending on the line just above the current start, or later, extends
            // the block; a blank line ends it. For a declaration at line 10, a comment on lines
            // 7–9 gives 7.
            while (index >= 0 && siblings[index].isComment && siblings[index].endLine >= first - 1) {
                first = siblings[index].startLine
                index--
            }
            return first
        }

        /** Declared members of a type node, in source order. */
        fun membersOf(type: SyntaxNode): List<SyntaxNode> =
            buildList { visit(this, type) }.sortedBy { it.startByte }

        fun nameOf(node: SyntaxNode): String? = nameNode(node)?.let { tree.text(it).trim() }

        /**
         * A declaration's name node, on any grammar. Field names cover the common
         * shape; otherwise the first identifier shallowly inside the header decides.
         * Nodes whose kind mentions a body or block are not searched, so the name
         * is never one buried in a block.
         */
        private fun nameNode(node: SyntaxNode): SyntaxNode? {
            node.field("name")?.let { return it }
            val queue = ArrayDeque<Pair<SyntaxNode, Int>>()
            node.children.forEach { queue.addLast(it to 1) }
            while (queue.isNotEmpty()) {
                val (child, depth) = queue.removeFirst()
                // Breadth-first, so the shallowest identifier wins; only children and
                // grandchildren are examined. Beside a declarator, which holds the name, what
                // sits under `type` is only the type.
                if (child.field == "type" && node.field("declarator") != null) continue
                if (child.kind in IDENTIFIERS) return child
                if (depth < MAX_NAME_DEPTH && "body" !in child.kind && "block" !in child.kind) {
                    child.children.forEach { queue.addLast(it to depth + 1) }
                }
            }
            return null
        }

        private fun visit(found: MutableList<SyntaxNode>, node: SyntaxNode) {
            node.children.forEach { child ->
                when {
                    // A named declaration is collected without descending, so only the outermost
                    // named members are listed and nested ones are not.
                    declares(child) && nameOf(child) != null -> found += child
                    // Function nodes that aren't named declarations are skipped whole, so locals
                    // inside bodies never become members.
                    child.kind !in language.functions -> visit(found, child)
                }
            }
        }
    }

    private val IDENTIFIERS =
        setOf("identifier", "simple_identifier", "type_identifier", "property_identifier", "field_identifier", "constant", "name")

    private const val MAX_NAME_DEPTH = 2
}
