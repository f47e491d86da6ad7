package com.altatix.sourceparser

/** Everything parsed out of one source file. */
data class ParsedSource(
    val path: String,
    val language: Language,
    val symbols: List<ParsedSymbol>,
    val calls: List<ParsedCall>,
    val chunks: List<ParsedChunk>,
    val lines: Int,
    val hasError: Boolean,
    val typeRefs: List<ParsedTypeRef> = emptyList(),
    val pkg: String? = null,
    val ownTypeRefs: List<ParsedTypeRef> = emptyList(),
)
