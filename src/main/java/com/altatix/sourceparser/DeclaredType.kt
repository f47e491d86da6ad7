package com.altatix.sourceparser

/**
 * A declared type: its short [name] and its [supertypes], resolved to source
 * positions.
 */
data class DeclaredType(val name: String, val supertypes: List<UsagePlace>)
