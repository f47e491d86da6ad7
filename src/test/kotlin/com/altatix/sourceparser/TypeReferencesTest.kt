/*
 * Checks the type references SourceParser.parse records in several languages: one-based line,
 * kind, qualifier, name, alias and family. It also checks ImportPaths.of and the package each file
 * declares. A reference to the file's own type lands in ownTypeRefs instead of typeRefs. In these
 * samples, references come in source order.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TypeReferencesTest {
    /** One reference as `line kind qualifier/name as alias family`, the parts it has. */
    private fun List<ParsedTypeRef>.spelled() = map {
        // Null parts are skipped and an empty family is left out, giving for example "3 import
        // a.b/C as D" or "4 supertype Base extends".
        listOfNotNull(it.line, it.kind, listOfNotNull(it.qualifier, it.name).joinToString("/"), it.alias?.let { a -> "as $a" }, it.family.ifEmpty { null })
            .joinToString(" ")
    }

    private fun refs(path: String, language: Language, source: String) = SourceParser.parse(path, language, source).typeRefs.spelled()

    @Test
    fun importsGiveTheirPaths() {
        val kotlin = "import a.b.C\nimport a.b.*\nimport a.b.C as D\n"
        assertEquals(listOf("a.b.C", "a.b"), ImportPaths.of(Language.KOTLIN, kotlin))
        // ImportPaths drops the aliased repeat of a.b.C, while the type references keep all three
        // imports, the wildcard one named *.
        assertEquals(listOf("1 import a.b/C", "2 import a.b/*", "3 import a.b/C as D"), refs("A.kt", Language.KOTLIN, kotlin))
        // A require of a value rather than a literal path imports nothing.
        val script = "import { A } from \"./a\";\nimport * as n from \"n\";\nimport \"side\";\nconst r = require(\"r\");\nrequire(name);\n"
        assertEquals(listOf("./a", "n", "side", "r"), ImportPaths.of(Language.TYPESCRIPT, script))
        // Each reference is qualified by the module string. A named import is named by its
        // binding, a namespace import is * with its alias, and a bare import or a require is *.
        assertEquals(listOf("1 import ./a/A", "2 import n/* as n", "3 import side/*", "4 import r/*"), refs("a.ts", Language.TYPESCRIPT, script))
        val python = "import os.path\nfrom a.b import C\nimport numpy as np\n"
        assertEquals(listOf("os.path", "a.b", "numpy"), ImportPaths.of(Language.PYTHON, python))
        // import os.path is named by its last segment, and an aliased module keeps its own name
        // plus the alias.
        assertEquals(listOf("1 import os.path/path", "2 import a.b/C", "3 import numpy/numpy as np"), refs("a.py", Language.PYTHON, python))
        val go = "package main\nimport (\n\t\"fmt\"\n\tf \"x/y\"\n)\n"
        assertEquals(listOf("fmt", "x/y"), ImportPaths.of(Language.GO, go))
        // Go names an import by the last segment of its path, with the explicit name f as the
        // alias.
        assertEquals(listOf("3 import fmt/fmt", "4 import x/y/y as f"), refs("a.go", Language.GO, go))
    }

    @Test
    fun kotlinAndJavaReferencesHaveTheirKindsAndPackage() {
        val kotlin = """
            package a.b

            @Marker
            class Foo(p: Param) : Base<Arg>() {
                val prop: java.util.Map<K, V> = HashMap()
                fun run(): Ret {
                    val local: Local = Made()
                    return Helper.make(this as Foo)
                }
            }
        """.trimIndent()
        val parsed = SourceParser.parse("Foo.kt", Language.KOTLIN, kotlin)
        // Kotlin uses get their own kinds. The annotation, constructor parameter, supertype and
        // its argument are each tagged. The property type splits into qualifier java.util and name
        // Map. HashMap() and Made() count as construct, and Helper counts as access, being the
        // receiver of a call.
        assertEquals(
            listOf(
                "3 annotation Marker", "4 parameter Param", "4 supertype Base", "4 generic Arg", "5 property java.util/Map",
                "5 generic K", "5 generic V", "5 construct HashMap", "6 return Ret", "7 variable Local", "7 construct Made",
                "8 access Helper",
            ),
            parsed.typeRefs.spelled(),
        )
        // The cast to Foo, the file's own class, goes to ownTypeRefs as other.
        assertEquals(listOf("8 other Foo"), parsed.ownTypeRefs.spelled())
        assertEquals("a.b", parsed.pkg)

        val java = """
            package a.b;

            @Entity
            public class Foo extends Base implements Api<Dto> {
                private java.util.Map<String, Foo> map;
                public Ret run(Param p) {
                    Local l = new Made();
                    return Helper.make((Cast) l);
                }
            }
        """.trimIndent()
        val parsedJava = SourceParser.parse("Foo.java", Language.JAVA, java)
        assertEquals(
            listOf(
                "3 annotation Entity", "4 supertype Base extends", "4 supertype Api implements", "4 generic Dto",
                "5 property java.util/Map", "5 generic String", "6 return Ret", "6 parameter Param", "7 variable Local",
                "7 construct Made", "8 access Helper", "8 other Cast",
            ),
            parsedJava.typeRefs.spelled(),
        )
        // Foo inside Map<String, Foo> is the file's own type, so it appears only in ownTypeRefs.
        assertEquals(listOf("5 generic Foo"), parsedJava.ownTypeRefs.spelled())
        assertEquals("a.b", parsedJava.pkg)

        // No package, and a language that declares no types, give nothing.
        assertNull(SourceParser.parse("X.kt", Language.KOTLIN, "class X : Y").pkg)
        assertEquals(emptyList<String>(), refs("x.lua", Language.LUA, "local x = Foo.new(Bar)\n"))
    }

    @Test
    fun otherGrammarsReadTheirOwnShapes() {
        // Go gives its package name and C# its namespace, in both the file-scoped and the braced
        // form. PHP keeps the backslash, and Scala gives its dotted package.
        assertEquals(
            listOf("main", "A.B", "A.B", "A\\B", "a.b"),
            listOf(
                "a.go" to Language.GO to "package main\n", "a.cs" to Language.CSHARP to "namespace A.B;\nclass X {}\n",
                "b.cs" to Language.CSHARP to "namespace A.B { class X {} }\n", "a.php" to Language.PHP to "<?php\nnamespace A\\B;\n",
                "a.scala" to Language.SCALA to "package a.b\n",
            ).map { (file, source) -> SourceParser.parse(file.first, file.second, source).pkg },
        )
        // ns.I splits into qualifier ns and name I. Promise<Ret> gives the return type and then
        // its argument as generic.
        assertEquals(
            listOf("1 supertype Base extends", "1 supertype ns/I implements", "1 parameter Param", "1 return Promise", "1 generic Ret"),
            refs("a.ts", Language.TYPESCRIPT, "class A extends Base implements ns.I { m(p: Param): Promise<Ret> { return null } }"),
        )
        // Python bases have no family. t.Mapping[str] gives a parameter and its subscript as
        // generic, and the union X | B gives one parameter for each side.
        assertEquals(
            listOf("1 supertype Base", "2 parameter t/Mapping", "2 generic str", "2 parameter X", "2 parameter B", "3 construct Made"),
            refs("a.py", Language.PYTHON, "class A(Base):\n  def f(self, m: t.Mapping[str], u: X | B):\n    return Made()\n"),
        )
        // Nested use braces join their path with ::, Write as W keeps its alias, and the bare * is
        // a wildcard on std. impl Show for A records Show as supertype and A as other.
        assertEquals(
            listOf("1 import std::io/Read", "1 import std::io/Write as W", "1 import std/*", "2 supertype Show", "2 other A", "2 parameter Fmt"),
            refs("a.rs", Language.RUST, "use std::{io::{Read, Write as W}, *};\nimpl Show for A { fn f(x: Fmt) {} }\n"),
        )
        // The quoted include is both qualifier and name. Struct fields are properties, with or
        // without the struct keyword.
        assertEquals(
            listOf("1 import x.h/x.h", "2 property Bar", "2 property Baz"),
            refs("a.c", Language.C, "#include \"x.h\"\nstruct A { Bar b; struct Baz *z; };\n"),
        )
    }
}
