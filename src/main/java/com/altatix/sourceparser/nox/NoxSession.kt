package com.altatix.sourceparser.nox

/**
 * One nox session with its line and optional note; [default] is true unless given otherwise.
 */
data class NoxSession(
    val name: String,
    val line: Int,
    val note: String? = null,
    val default: Boolean = true
)
