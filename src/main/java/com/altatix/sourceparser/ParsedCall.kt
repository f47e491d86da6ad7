/*
 * Holds one call found in source, tied to its caller's id; nameLine defaults to line and
 * nameColumn to -1.
 */
package com.altatix.sourceparser

data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: String,
    val line: Int,
    val constructs: Boolean,
    val family: String,
    val nameLine: Int = line,
    val nameColumn: Int = -1,
    val held: Boolean = false,
)
