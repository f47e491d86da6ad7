package com.altatix.sourceparser

/**
 * A reference to a type.
 *
 * [name] is the type name, [qualifier] and [alias] are optional extra
 * spellings of it, and [family] is the relation this reference carries,
 * empty when none.
 */
data class ParsedTypeRef(
    val name: String,
    val line: Int,
    val kind: String,
    val qualifier: String? = null,
    val alias: String? = null,
    val family: String = "",
)
