package com.altatix.sourceparser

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
      ?: node.child("variable_declaration", "simple_identifier", "identifier", "property_element", "variable_name")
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
