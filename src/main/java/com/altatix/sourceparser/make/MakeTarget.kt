package com.altatix.sourceparser.make

/**
 * One named Make target, with the line of its rule, the trimmed non-empty recipe lines under it,
 * and an optional `#`-comment note attached to the rule, if any.
 */
data class MakeTarget(val name: String, val line: Int, val recipe: List<String>, val note: String? = null)
