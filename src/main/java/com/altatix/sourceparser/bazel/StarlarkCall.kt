package com.altatix.sourceparser.bazel

/** A top-level invocation found in a BUILD, MODULE.bazel, or .bzl file. */
public data class StarlarkCall(
    val function: String,
    val line: Int,
    /** Keyword arguments whose value is a static string. */
    val strings: Map<String, String>,
    /** Keyword arguments whose value is a boolean `True` or `False`. */
    val flags: Map<String, Boolean>,
)
