/*
 * Holds one declaration's name, kind, start, name and end lines, type flag, and nested members.
 */
package com.altatix.sourceparser

data class Declaration(
    val name: String,
    val kind: String,
    val startLine: Int,
    val nameLine: Int,
    val endLine: Int,
    val isType: Boolean,
    /** Members declared inside this declaration. */
    val members: List<DeclaredMember> = emptyList(),
)
