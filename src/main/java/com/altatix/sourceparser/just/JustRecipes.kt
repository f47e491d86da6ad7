package com.altatix.sourceparser.just

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Recipes from a just [SyntaxTree]: the named, non-private recipes.
 * `_private` recipes are skipped, so are `[private]`-attributed ones.
 */
public object JustRecipes {

    /** The grammar these recipes are extracted with. */
    public const val GRAMMAR: String = "just"

    public fun read(tree: SyntaxTree): List<JustRecipe> {
        val top = tree.root.children

        // The index is kept so the sibling just before a recipe can be checked for a doc comment.
        return top.withIndex()
            .filter { (_, node) -> node.kind == "recipe" }
            .mapNotNull { (i, recipe) ->
                val header = recipe.child("recipe_header") ?: return@mapNotNull null
                // Names that are empty or start with `_` drop the recipe.
                val name = header.field("name")
                    ?.let(tree::text)
                    ?.takeIf { it.isNotEmpty() && !it.startsWith("_") }
                    ?: return@mapNotNull null

                val attributes = recipe.children.filter { it.kind == "attribute" }

                // An identifier `private` anywhere inside any attribute hides the recipe, so it
                // also matches within a list like `[private, x]`.
                if (attributes.any { attribute ->
                        attribute.walk().any {
                            it.kind == "identifier" && tree.text(it) == "private"
                        }
                    }
                ) {
                    return@mapNotNull null
                }

                // Doc: an explicit `[doc("...")]` attribute wins over the
                // `#` comment written directly above the recipe (or its
                // attributes):
                //
                //     # seed the local database
                //     seed:
                val doc = attributes
                    .firstNotNullOfOrNull { doc(tree, it) }
                    ?: top.getOrNull(i - 1)
                        ?.takeIf {
                            // Only the node right before the recipe counts, and it must end on the
                            // line just above the first attribute, or above the header if there
                            // are none. A blank line in between means no doc.
                            it.kind == "comment" &&
                                it.endLine == (attributes.firstOrNull() ?: header).startLine - 1
                        }
                        ?.let(tree::text)
                        ?.trimStart('#', ' ')
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }

                // Body lines are trimmed and blank ones dropped. A recipe without a body gets an
                // empty list.
                JustRecipe(
                    name = name,
                    // the header line, not the `#` comment above it
                    line = header.startLine,
                    recipe = recipe.child("recipe_body")
                        ?.children
                        ?.filter { it.kind == "recipe_line" }
                        ?.map { tree.text(it).trim() }
                        ?.filter(String::isNotEmpty)
                        .orEmpty(),
                    note = doc,
                    required = required(tree, header)
                )
            }
    }

    /** `[doc("...")]` on a single attribute, if it is one. */
    private fun doc(tree: SyntaxTree, attribute: SyntaxNode): String? {
        // Skips the first walked node, so only nodes below it are searched.
        val words = attribute.walk().drop(1).toList()
        if (words.none { it.kind == "identifier" && tree.text(it) == "doc" }) return null

        // The string right after `doc`, not one of another attribute in the same brackets.
        return words.getOrNull(words.indexOfFirst { it.kind == "identifier" && tree.text(it) == "doc" } + 1)
            ?.takeIf { it.kind.contains("string") }
            ?.let(tree::text)
            ?.trim()
            ?.trim('"', '\'')
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Required inputs, in the order the recipe takes them: positional
     * parameters without a default, and every variadic (`+x`, reported
     * without the sigils). Defaulted ones are optional and stay out.
     */
    private fun required(tree: SyntaxTree, header: SyntaxNode): List<String> {
        val parameters = header.child("parameters")?.children ?: return emptyList()

        return parameters.mapNotNull { node ->
            val text = tree.text(node).trim()

            // A variadic not starting with `+`, such as `*x`, yields null and is left out.
            when (node.kind) {
                // `+args` or `+$args`: cut both sigils.
                "variadic_parameter" -> text.takeIf { it.startsWith("+") && "=" !in it }
                    ?.removePrefix("+")
                    ?.removePrefix("$")

                "parameter" -> text.takeIf { "=" !in it }?.removePrefix("$")

                else -> null
            }
        }
    }
}
