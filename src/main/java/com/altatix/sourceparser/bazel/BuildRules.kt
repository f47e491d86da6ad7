package com.altatix.sourceparser.bazel

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree

/**
 * Extracts build-rule invocations from a BUILD or `.bzl` file.
 *
 * A rule is any top-level call with a non-empty string `name` argument whose callee is not a
 * reserved builtin. Rules are deduplicated by name. That keeps the parse grammar-free:
 * `kotlin_jvm_library`, `go_library`, `py_binary`, and any rule defined in a loaded `.bzl` are
 * all caught without hardcoding a list of known rules.
 */
public object BuildRules {
    public const val GRAMMAR: String = "python"

    /** Top-level calls that are not rule targets. */
    private val NOT_TARGETS: Set<String> = setOf(
        "load",
        "package",
        "licenses",
        "exports_files",
        "package_group",
        "workspace",
        "glob",
        "select",
    )

    /**
     * When several calls share a name, only the first one StarlarkCalls.top returns is kept.
     */
    public fun read(tree: SyntaxTree): List<BuildRule> = StarlarkCalls.top(tree)
        .mapNotNull { call ->
            if (call.function in NOT_TARGETS) return@mapNotNull null
            val name = call.strings["name"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            BuildRule(call.function, name, call.line)
        }
        .distinctBy { it.name }

    /** The static value of a string node, or null if it interpolates or is not a plain string. */
    internal fun string(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.kind != "string") return null
        if (node.children.any { it.kind == "interpolation" }) return null
        val content = node.children.filter { it.kind == "string_content" || it.kind == "escape_sequence" }
        if (content.isNotEmpty()) return content.joinToString("") { tree.text(it) }
        val text = tree.text(node)
        // Without content children, the raw text is unquoted: `"abc"` gives abc, and `'''x'''`
        // gives x, because trim strips every edge quote. Strings starting with f or r are refused,
        // since trimming would leave the prefix in the value.
        return text.trim('"', '\'').takeIf { text.length >= 2 && !text.startsWith("f") && !text.startsWith("r") }
    }
}
