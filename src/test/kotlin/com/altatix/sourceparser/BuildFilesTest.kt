/*
 * Checks the build-file readers. Each test parses an indented snippet with the reader's grammar
 * and compares the result with literal expected values: Bazel rules and top-level Starlark calls,
 * MODULE fields, Makefile targets, and nox sessions.
 */
package com.altatix.sourceparser

import com.altatix.sourceparser.bazel.BazelDep
import com.altatix.sourceparser.bazel.BuildRule
import com.altatix.sourceparser.bazel.BuildRules
import com.altatix.sourceparser.bazel.ModuleFile
import com.altatix.sourceparser.bazel.StarlarkCall
import com.altatix.sourceparser.bazel.StarlarkCalls
import com.altatix.sourceparser.make.MakeTarget
import com.altatix.sourceparser.make.MakeTargets
import com.altatix.sourceparser.nox.NoxSession
import com.altatix.sourceparser.nox.NoxSessions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BuildFilesTest {
    private fun parse(grammar: String, text: String) = SyntaxParser.parse(grammar, text.trimIndent() + "\n")

    @Test
    fun `build rules are the named non-builtin calls, first of a name kept`() {
        val tree = parse(BuildRules.GRAMMAR, """
            load("@rules_python//python:defs.bzl", "py_library")
            package(default_visibility = ["//visibility:public"])
            # rules
            py_library(
                name = "lib",
                srcs = glob(["*.py"]),
            )
            py_test(name = "lib_test", flaky = True)
            genrule(srcs = ["x"])
            py_binary(name = "lib")
            LIB = kt_jvm_library(name = "kt")
            glob(name = "g")
            go_library(name = f"x{y}")
            sh_test(name = "")
            x[0](name = "sub")
        """)
        assertEquals(
            listOf(BuildRule("py_library", "lib", 4), BuildRule("py_test", "lib_test", 8), BuildRule("kt_jvm_library", "kt", 11)),
            BuildRules.read(tree),
        )
        val calls = StarlarkCalls.top(tree)
        // Top-level calls keep builtins and nameless calls but omit the nested glob and the
        // subscripted x[0] call.
        assertEquals(
            "load package py_library py_test genrule py_binary kt_jvm_library glob go_library sh_test",
            calls.joinToString(" ") { it.function },
        )
        // calls[3] is py_test; its string arguments and its other literals, with True read as
        // true, land in separate maps.
        assertEquals(StarlarkCall("py_test", 8, mapOf("name" to "lib_test"), mapOf("flaky" to true)), calls[3])
    }

    @Test
    fun `module file gives its name, version and bazel deps`() {
        val tree = parse(BuildRules.GRAMMAR, """
            module(
                name = "my_mod",
                version = "1.2.3",
            )
            bazel_dep(name = "rules_python", version = "0.31.0")
            bazel_dep(name = "rules_go")
            bazel_dep(name = "rules_testing", version = "0.6.0", dev_dependency = True)
            bazel_dep(name = "x", version = "")
            bazel_dep(version = "1")
            module(name = "second")
        """)
        // The first module call supplies the name and version. A dep without a name is dropped, an
        // empty version reads as null, and lines count from 1.
        assertEquals(
            ModuleFile(
                "my_mod", "1.2.3",
                listOf(
                    BazelDep("rules_python", "0.31.0", false, 5),
                    BazelDep("rules_go", null, false, 6),
                    BazelDep("rules_testing", "0.6.0", true, 7),
                    BazelDep("x", null, false, 8),
                ),
            ),
            ModuleFile.read(tree),
        )
        assertEquals(ModuleFile(null, null, emptyList()), ModuleFile.read(parse(BuildRules.GRAMMAR, "x = 1")))
    }

    @Test
    fun `make targets with their recipe lines and notes`() {
        // The \t escapes become real tabs, which make requires before recipe lines.
        val tree = parse(MakeTargets.GRAMMAR, """
            .PHONY: all test
            CC := gcc

            # Build everything
            all: build
            \t@echo done

            build: main.o ## compile it
            \t$(CC) -o app main.o

            \tstrip app
            %.o: %.c
            \t$(CC) -c $<
            # Both
            lint fmt: deps
            \t./tool $@
            # spaced

            clean:
            \trm -f *.o
            $(OUT): x
            \ttouch $@
        """.replace("\\t", "\t"))
        val build = listOf("$(CC) -o app main.o", "strip app")
        assertEquals(
            listOf(
                MakeTarget("all", 5, listOf("@echo done"), "Build everything"),
                MakeTarget("build", 8, build, "compile it"),
                MakeTarget("lint", 15, listOf("./tool $@"), "Both"),
                MakeTarget("fmt", 15, listOf("./tool $@"), "Both"),
                MakeTarget("clean", 19, listOf("rm -f *.o")),
            ),
            MakeTargets.read(tree),
        )
    }

    @Test
    fun `nox sessions are the functions under a nox session decorator`() {
        val tree = parse(NoxSessions.GRAMMAR, """
            import nox

            @nox.session(name="unit-tests", python=["3.11"])
            def tests(session):
                '''

                Run the unit tests.
                More.
                '''

            @nox.parametrize("django", ["4", "5"])
            @nox.session(name="", default=False)
            def matrix(session, django):
                # first
                'Matrix.'

            @nox_uv.session(name=f"lint-{x}")
            async def lint(session):
                x = 1

            @nox.session
            def bare(session):
                pass

            @other.session
            def notnox(session):
                pass

            @nox.session
            class Thing:
                '''Not a session.'''
        """)
        // Each line is that of the session decorator, not the def: matrix's is 12, below its
        // parametrize decorator. An empty or f-string name falls back to the function name, and
        // the docstring's first non-blank line is the note. other.session and the decorated class
        // give no session.
        assertEquals(
            listOf(
                NoxSession("unit-tests", 3, "Run the unit tests."),
                NoxSession("matrix", 12, "Matrix.", default = false),
                NoxSession("lint", 17),
                NoxSession("bare", 21),
            ),
            NoxSessions.read(tree),
        )
    }
}
