package com.altatix.sourceparser

/** One declaration (class, function, property, method, etc.). */
data class ParsedSymbol(
    val id: String,
    val name: String,
    /** Enclosing declaration name (for Java methods this is the class), blank at top level. */
    val owner: String,
    val kind: String,
    /** True for functions/methods that can be called. */
    val callable: Boolean,
    val language: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val snippet: String,
    val parameters: List<ParsedParameter> = emptyList(),
    val blocks: List<ParsedBlock> = emptyList(),
) {
    /** "owner.name", or just the name when there is no owner. */
    val qualified: String get() = if (owner.isBlank()) name else "$owner.$name"
}
