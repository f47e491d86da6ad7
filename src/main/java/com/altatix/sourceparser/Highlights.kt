package com.altatix.sourceparser

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads the names a language's highlight query tags as built-in variables, so that identifiers
 * bound by the language itself rather than by a declaration can be recognised.
 */
internal object Highlights {
    /** The grammar whose trees are tree-sitter query specs (`queries/highlights.scm`). */
    const val QUERY_GRAMMAR = "query"

    /**
     * Filled through getOrPut, which on a concurrent map may run the lookup twice under a race
     * while keeping only one result, so the lookup must stay free of side effects.
     */
    private val instances = ConcurrentHashMap<Language, Set<String>>()

    /** The capture name a highlight query uses to mark a built-in variable. */
    private const val BUILTIN_VARIABLE = "variable.builtin"

    /**
     * The names whose meaning is intrinsic to [language], such as `this` or `super`, read out of
     * the highlight specs of every grammar in the language's family. Cached per language.
     */
    fun instances(language: Language): Set<String> = instances.getOrPut(language) {
        // distinct() makes a grammar id shared by several entries in one family get fetched and
        // parsed only once.
        Language.entries
            .filter { it.family == language.family }
            .map { it.id }
            .distinct()
            .flatMap(::builtinNodes)
            .toSet()
    }

    /**
     * The node names that [grammar]'s highlight spec captures as [BUILTIN_VARIABLE]; empty when
     * the grammar has no highlight query or it cannot be parsed.
     */
    private fun builtinNodes(grammar: String): Set<String> {
        // A failed lookup or parse empties only this grammar's contribution, so the family's other
        // grammars still count.
        val text = runCatching { TreeSitterLanguagePack.getHighlightsQuery(grammar) }.getOrNull() ?: return emptySet()
        val query = runCatching { SyntaxParser.parse(QUERY_GRAMMAR, text) }.getOrNull() ?: return emptySet()
        // Only top-level named-node patterns without nested nodes or fields count, so the
        // captured name is the node itself rather than something inside it.
        return query.root.children
            // A captured list, like `[(self) (super)] @variable.builtin`, captures each node in it.
            .flatMap { if (it.kind == "list") it.children else listOf(it) }
            .filter { pattern ->
                pattern.kind == "named_node" &&
                    pattern.children.none {
                        // For example, a pattern capturing a bare node as the built-in variable
                        // qualifies, but one whose capture sits beside a nested child node or
                        // field does not.
                        it.kind == "named_node" || it.kind == "anonymous_node" || it.kind == "field_definition"
                    } &&
                    (pattern.children + pattern.parent?.takeIf { it.kind == "list" }?.children.orEmpty()).any {
                        it.kind == "capture" &&
                            it.field("name")?.let(query::text) == BUILTIN_VARIABLE
                    }
            }
            .mapNotNull { it.field("name")?.let(query::text) }
            .toSet()
    }
}
