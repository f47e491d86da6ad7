package com.altatix.sourceparser.bazel

/** A `bazel_dep(...)` entry in a MODULE.bazel file. */
public data class BazelDep(
    val name: String,
    val version: String?,
    val dev: Boolean,
    val line: Int,
)
