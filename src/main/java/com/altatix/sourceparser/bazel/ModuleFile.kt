/*
 * Reads the top-level calls of a MODULE.bazel tree: the first module call gives the name and
 * version, and each bazel_dep call with a non-empty name becomes a BazelDep in source order.
 */
package com.altatix.sourceparser.bazel

import com.altatix.sourceparser.SyntaxTree

/** The dependency surface of a MODULE.bazel file. */
public data class ModuleFile(
    val name: String?,
    val version: String?,
    val deps: List<BazelDep>,
) {
    public companion object {
        public fun read(tree: SyntaxTree): ModuleFile {
            val calls = StarlarkCalls.top(tree)
            // With no module call, name and version stay null.
            val module = calls.firstOrNull { it.function == "module" }
            // Deps without a name are dropped, an empty version becomes null, and dev stays false
            // unless dev_dependency was True.
            val deps = calls.filter { it.function == "bazel_dep" }.mapNotNull { call ->
                val name = call.strings["name"]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                BazelDep(
                    name = name,
                    version = call.strings["version"]?.takeIf { it.isNotEmpty() },
                    dev = call.flags["dev_dependency"] == true,
                    line = call.line,
                )
            }
            return ModuleFile(
                name = module?.strings?.get("name"),
                version = module?.strings?.get("version"),
                deps = deps,
            )
        }
    }
}
