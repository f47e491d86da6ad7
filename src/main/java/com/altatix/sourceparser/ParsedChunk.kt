/*
 * Holds one span of a file's text, with an optional symbol id and name.
 */
package com.altatix.sourceparser

data class ParsedChunk(
    val id: String,
    val path: String,
    val startLine: Int,
    val endLine: Int,
    val symbolId: String?,
    val symbolName: String?,
    val kind: String,
    val text: String,
)
