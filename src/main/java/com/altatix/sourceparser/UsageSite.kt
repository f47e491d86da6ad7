package com.altatix.sourceparser

/**
 * One usage occurrence: the kind of operation, the enclosing declaration, the statement text,
 * and optionally the invoked name and the line of the invocation.
 */
data class UsageSite(
    val kind: UsageKind,
    val container: String?,
    val line: String,
    val name: String? = null,
    val callLine: Int? = null,
)
