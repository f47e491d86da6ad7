/*
 * Checks that ImportPaths.of turns each language's imports into module paths, drops repeats and
 * keeps first-seen order.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ImportPathsTest {
    @Test
    fun `imports of Groovy, Rust and Scala, loaded scripts and page scripts, distinct and in order`() {
        // Static imports lose their member and wildcards lose the star, so both Math imports
        // collapse into one java.lang.Math; the alias after `as` is dropped.
        assertEquals(
            listOf("java.util.List", "java.util", "java.lang.Math", "groovy.json.JsonSlurper"),
            ImportPaths.of(
                Language.GROOVY,
                "import java.util.List\nimport java.util.*\nimport static java.lang.Math.max\nimport static java.lang.Math.*\n" +
                    "import groovy.json.JsonSlurper as JS\nclass A {}\n",
            ),
        )
        // Only the first segment of each Rust path is kept. std appears once though it is used
        // twice, and braced groups, extern crate and an aliased use each add their root.
        assertEquals(
            listOf("std", "serde", "tokio", "crate", "log", "regex"),
            ImportPaths.of(
                Language.RUST,
                "use std::io::Read;\nuse std::collections::{HashMap, HashSet};\nuse {serde::Serialize, tokio};\n" +
                    "use crate::model::User;\nextern crate log;\nuse regex as re;\n",
            ),
        )
        assertEquals(
            listOf("scala.collection.mutable", "java.util", "a.b.c", "d.e"),
            ImportPaths.of(Language.SCALA, "import scala.collection.mutable\nimport java.util.{List, Map}\nimport a.b.c, d.e\n"),
        )
        // Only a require or import() whose argument is a plain string, or a template with no
        // substitution, counts. The interpolated template, the variable argument, foo('x') and the
        // repeated require('fs') add nothing.
        val loads = "const fs = require('fs');\nconst lazy = import('./lazy');\nconst t = require(`tpl`);\n" +
            "const d = require(`a${'$'}{b}`);\nconst n = require(name);\nfoo('x');\nrequire('fs');\n"
        assertEquals(listOf("fs", "./lazy", "tpl"), ImportPaths.of(Language.TYPESCRIPT, loads))
        assertEquals(listOf("fs", "./lazy", "tpl"), ImportPaths.of(Language.JAVASCRIPT, loads))
        // A script body counts when it has no type, type=module, a JavaScript type in any case, or
        // lang="ts". The text/template script and the bodiless src script add nothing.
        assertEquals(
            listOf("lib-a", "mod", "js", "ts-one"),
            ImportPaths.of(
                Language.HTML,
                "<html><script>const a = require('lib-a');</script>\n<script type=\"text/template\">require('no')</script>\n" +
                    "<script type=module>require('mod')</script><script TYPE=\"text/JavaScript\">require('js')</script>\n" +
                    "<script lang=\"ts\">const x: number = require('ts-one');</script><script src=\"x.js\"></script></html>\n",
            ),
        )
    }
}
