package com.altatix.sourceparser.bazel

/** A build rule invocation found in a BUILD or .bzl file. */
public data class BuildRule(
    val kind: String,
    val name: String,
    val line: Int,
)
