package com.altatix.sourceparser.just

/** A justfile recipe header with its recipe body. */
data class JustRecipe(
    val name: String,
    val line: Int,
    val recipe: List<String>,
    val note: String? = null,
    val required: List<String> = emptyList(),
)
