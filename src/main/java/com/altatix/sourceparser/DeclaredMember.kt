package com.altatix.sourceparser

/** A named member one level under a declaration. */
data class DeclaredMember(
    val name: String,
    val kind: String,
    val line: Int,
    /** The member's first source line, trimmed: its signature without a grammar of signatures. */
    val signature: String,
)
