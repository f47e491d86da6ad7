package com.altatix.sourceparser

/** A single parameter (name + rendered type). */
data class ParsedParameter(val name: String, val type: String)
