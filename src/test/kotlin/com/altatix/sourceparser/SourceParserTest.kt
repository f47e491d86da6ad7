/*
 * Runs SourceParser.parse over small files in many languages and checks what it extracts. That
 * covers symbols with kinds, qualified names and one-based line spans, calls with receiver,
 * receiver type and flags, block titles, and the chunks a file is split into. Scripts inside HTML,
 * Vue and Svelte are parsed in the script's language but keep the page's line numbers. A call's
 * position pairs a one-based line with a zero-based column.
 */
package com.altatix.sourceparser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SourceParserTest {
    /**
     * Picks the language from the path, offering the source as header content. trees records each
     * language the parser reports building a tree for.
     */
    private fun parse(path: String, source: String, trees: MutableList<Language> = mutableListOf()) =
        SourceParser.parse(path, Language.forFile(path) { source }!!, source) { language, _ -> trees += language }

    /**
     * Writes a call as name, receiver, receiver type and line:column, with held and new appended
     * when set; an absent receiver prints as null.
     */
    private fun ParsedCall.show() = "$name $receiver $receiverType $nameLine:$nameColumn" +
        (if (held) " held" else "") + (if (constructs) " new" else "")

    private fun ParsedSource.kinds() = symbols.map { "${it.kind} ${it.qualified} ${it.startLine}-${it.endLine}" }

    private fun ParsedSource.titles(name: String) = symbols.single { it.name == name }.blocks.map { it.title }

    @Test
    fun `a code file gives its symbols, calls and chunks`() {
        val trees = mutableListOf<Language>()
        val parsed = parse(
            "src/Shop.kt",
            """
            package shop

            class Shop(private val repo: Repo) {
                private var total = 0

                constructor(name: String) : this(Repo()) {
                    println(name)
                }

                fun checkout(items: List<String>, count: Int): Int {
                    val helper = Repo()
                    for (item in items) {
                        repo.save(item)
                        helper.save(item)
                    }
                    while (total > 0) {
                        total -= 1
                    }
                    if (count < 0) {
                        throw IllegalStateException("negative")
                    }
                    listOf<Int>(1, 2).forEach { println(it) }
                    total = count
                    this.total = count
                    return total
                }
            }
            """.trimIndent(),
            trees,
        )
        assertEquals(listOf(Language.KOTLIN), trees)
        // trimIndent leaves no final newline, so the text counts 27 lines.
        assertEquals(27 to false, parsed.lines to parsed.hasError)
        // The secondary constructor is its own symbol, qualified under Shop.
        assertEquals(
            listOf("class Shop 3-27", "constructor Shop.constructor 6-8", "method Shop.checkout 10-26"),
            parsed.kinds(),
        )
        val checkout = parsed.symbols[2]
        assertEquals("fun checkout(items: List<String>, count: Int): Int", checkout.signature)
        assertEquals(listOf(ParsedParameter("items", "List<String>"), ParsedParameter("count", "Int")), checkout.parameters)
        assertEquals(listOf("Enter constructor", "Call println()"), parsed.titles("constructor"))
        // Each statement gets one title. A declaration built from a call names both sides, and for
        // and while loops read differently. `-=` and this.total both read as Set total, and the if
        // condition keeps Kotlin's parentheses.
        assertEquals(
            listOf(
                "Enter checkout", "Set helper from Repo()", "Loop over items", "Call save()", "Call save()",
                "Repeat a loop", "Set total", "Check (count < 0)", "Throw IllegalStateException",
                "Loop with forEach", "Set total", "Set total", "Return total",
            ),
            parsed.titles("checkout"),
        )
        // repo is the constructor property, so its call is held and typed Repo. helper is typed
        // from the Repo() that built it but is not held. forEach comes before listOf, the call in
        // its receiver, and println inside the lambda still belongs to checkout.
        assertEquals(
            listOf(
                "Repo null null 11:21 new", "save repo Repo 13:17 held", "save helper Repo 14:19",
                "IllegalStateException null null 20:18 new", "forEach null null 22:26",
                "listOf null null 22:8", "println null null 22:36",
            ),
            parsed.calls.filter { it.callerId == checkout.id }.map { it.show() },
        )
        // Skipping the two calls ahead of checkout's, each argument string is the text inside the
        // parentheses. So listOf's <Int> is left out, and forEach's trailing lambda stands as its
        // argument.
        assertEquals(listOf("", "item", "item", "\"negative\"", "{ println(it) }", "1, 2", "it"), parsed.calls.drop(2).map { it.arguments })
        assertEquals(
            listOf("function 6-8 Shop.constructor", "function 10-26 Shop.checkout", "class 3-5 Shop", "header 1-2 null"),
            parsed.chunks.map { "${it.kind} ${it.startLine}-${it.endLine} ${it.symbolName}" },
        )
    }

    @Test
    fun `a page's ids and scripts keep the page's lines`() {
        val trees = mutableListOf<Language>()
        val page = parse(
            "web/page.html",
            """
            <body>
              <div id="cart">
                <img id="logo"/>
              </div>
              <script>
                function buy() {
                  const cart = new Cart();
                  cart.add(1);
                }
              </script>
              <script type="application/json">{"a": 1}</script>
            </body>
            """.trimIndent(),
            trees,
        )
        assertEquals(listOf("element page.#cart 2-4", "element page.#logo 3-3", "function page.buy 6-9"), page.kinds())
        assertEquals(setOf("html"), page.symbols.map { it.language }.toSet())
        // The JSON script gives no calls. cart is typed Cart from the new that built it but is not
        // held.
        assertEquals(listOf("Cart null null 7:23 new", "add cart Cart 8:11"), page.calls.map { it.show() })

        val vue = parse(
            "web/Cart.vue",
            """
            <template>
              <div id="app"></div>
            </template>

            <script lang="ts">
            export default class Cart {
              private repo: Repo = new Repo();
              add(item: string): void {
                this.repo.save(item);
              }
            }
            </script>
            """.trimIndent(),
            trees,
        )
        // trees holds JAVASCRIPT from the page's script and TYPESCRIPT from the Vue script marked
        // lang="ts"; the markup itself adds no entry.
        assertEquals(listOf(Language.JAVASCRIPT, Language.TYPESCRIPT), trees)
        assertEquals(listOf("element Cart.#app 2-2", "class Cart 6-11", "method Cart.add 8-10"), vue.kinds())
        assertEquals(listOf(ParsedParameter("item", "string")), vue.symbols[2].parameters)
        // this.repo reaches the class property, so save is held with type Repo.
        assertEquals(listOf("save repo Repo 9:14 held"), vue.calls.map { it.show() })

        val svelte = parse("Counter.svelte", "<script>\n  function inc() { notify(1); }\n</script>\n<button id=\"inc\">+</button>\n")
        // The element comes before the function even though the script is first in the file.
        assertEquals(listOf("element Counter.#inc 4-4", "function Counter.inc 2-2"), svelte.kinds())
    }

    @Test
    fun `instances are the family's built-in variables`() {
        // Kotlin and Swift list grammar node kinds, Java, Ruby and TSX list keywords, and Python's
        // set is empty.
        assertEquals(
            mapOf(
                Language.JAVA to setOf("this"),
                Language.KOTLIN to setOf("this_expression", "super_expression"),
                Language.SWIFT to setOf("self_expression", "super_expression"),
                Language.RUBY to setOf("self", "super"),
                Language.TSX to setOf("this", "super"),
                Language.PYTHON to emptySet(),
            ),
            listOf(Language.JAVA, Language.KOTLIN, Language.SWIFT, Language.RUBY, Language.TSX, Language.PYTHON)
                .associateWith { it.instances },
        )
    }

    @Test
    fun `a receiver is held when it reaches a member through the instance`() {
        val go = parse("shop.go", "package shop\n\ntype Shop struct {\n\trepo *Repo\n}\n\nfunc (s *Shop) Run() {\n\ts.repo.Save()\n\thelper := Repo{}\n\thelper.Save()\n}\n")
        // s.repo reaches the struct field, so Save is held and typed Repo, without the pointer.
        // The composite literal Repo{} is marked new and types helper. The tab counts as one
        // column.
        assertEquals(listOf("Save repo Repo 8:8 held", "Repo null null 9:11 new", "Save helper Repo 10:8"), go.calls.map { it.show() })
        val python = parse(
            "shop.py",
            "class Shop:\n    def __init__(self, repo):\n        self.repo = repo\n\n    def run(self, other):\n        self.repo.save()\n        other.repo.save()\n",
        )
        // Through self the call is held although no type is known; through the parameter other it
        // is not held.
        assertEquals(listOf("save repo null 6:18 held", "save repo null 7:19"), python.calls.map { it.show() })
        val swift = parse("Shop.swift", "class Shop {\n    let repo: Repo\n    func run() {\n        self.repo.save()\n    }\n}\n")
        assertEquals(listOf("save repo Repo 4:18 held"), swift.calls.map { it.show() })
        // A parameter of a method declared without a body is no member.
        val cpp = parse("repo.cpp", "class Repo {\n    bool save(const Item &item);\n};\nbool Repo::save(const Item &item) {\n    return item.empty();\n}\n")
        // item is typed Item from the definition's parameter, without const and &, and the call is
        // not held.
        assertEquals(listOf("empty item Item 5:16"), cpp.calls.map { it.show() })
        val ts = parse("run.ts", "interface Store { put(x: Repo): void; }\nfunction run(x: Repo) {\n  x.save();\n}\n")
        // The call on x takes its type from run's parameter and is not held.
        assertEquals(listOf("save x Repo 3:4"), ts.calls.map { it.show() })
    }

    @Test
    fun `constructor calls are marked and type the locals they build`() {
        // Constructor calls are marked new in Python, Ruby, Java and JavaScript, and so are Rust
        // struct literals. Rust's Repo::new() is a call named new on Repo, yet it still types r.
        // Go's NewRepo is not marked new and does not type r.
        assertEquals(
            mapOf(
                "a.py" to listOf("Repo null null 2:8 new", "save r Repo 3:6"),
                "A.java" to listOf("Repo null null 1:34 new", "save r Repo 1:44"),
                "a.rs" to listOf("new Repo null 2:18", "save r Repo 3:6", "Point null null 4:12 new"),
                "a.rb" to listOf("Repo null null 2:6 new", "save r Repo 3:4"),
                "a.js" to listOf("Repo null null 2:6 new"),
                "a.go" to listOf("NewRepo null null 3:6", "Save r null 4:3"),
            ),
            mapOf(
                "a.py" to "def f():\n    r = Repo()\n    r.save()\n",
                "A.java" to "class A { void f() { Repo r = new Repo(); r.save(); } }",
                "a.rs" to "fn f() {\n    let r = Repo::new();\n    r.save();\n    let p = Point { x: 1 };\n}\n",
                "a.rb" to "def f\n  r = Repo.new\n  r.save\nend\n",
                "a.js" to "function f() {\n  new Repo();\n}\n",
                // Go capitalizes exported functions, so a capitalized callee is no type.
                "a.go" to "package a\nfunc f() {\n\tr := NewRepo()\n\tr.Save()\n}\n",
            ).mapValues { (path, source) -> parse(path, source).calls.map { it.show() } },
        )
    }

    @Test
    fun `a type is named without its qualified generic arguments`() {
        val java = parse("A.java", "class A { void f() { new java.util.ArrayList<java.lang.String>(); } }")
        // The package qualifier and the generic arguments are dropped, leaving ArrayList.
        assertEquals(listOf("ArrayList null null 1:35 new"), java.calls.map { it.show() })
        val cpp = parse("foo.cpp", "template <> void Foo<std::string>::bar() { baz(); }\n")
        // Without <std::string>, the specialized method is qualified by Foo.
        assertEquals(listOf("method Foo.bar 1-1"), cpp.kinds())
        val kotlin = parse("h.kt", "fun f() {\n    val items: List<com.x.Item> = load()\n    items.first()\n}\n")
        // items takes the type List from its declaration, without <com.x.Item>.
        assertEquals("first items List 3:10", kotlin.calls.last().show())
    }

    @Test
    fun `long bodies are windowed and uncovered runs kept`() {
        val body = (1..100).joinToString("\n") { "    println($it)" }
        val parsed = parse("big.kt", "package big\n\nfun long() {\n$body\n}\n\nval a = 1\nval b = 2\n")
        assertEquals(
            listOf("function 3-62 big.long", "function 53-104 big.long", "header 1-2 null", "window 105-108 null"),
            parsed.chunks.map { "${it.kind} ${it.startLine}-${it.endLine} ${it.symbolName}" },
        )
    }

    @Test
    fun `build scripts keep only calls to their own callables`() {
        val bash = parse("deploy.sh", "log() { echo \"$1\"; }\nbuild() {\n  log start\n  make all\n}\nbuild\n")
        // echo and make are not the script's functions, and the top-level build call is not
        // listed, which leaves only log inside build.
        assertEquals(listOf("log null null 3:2"), bash.calls.map { it.show() })
        val make = parse("Makefile", "all: build\nbuild: main.o\n\tcc -o app main.o\nmain.o: main.c\n\tcc -c main.c\n")
        // Targets are the callables. A prerequisite that is also a target becomes a call from its
        // rule; main.c has no rule and is left out.
        assertEquals(listOf("build null null 1:5", "main.o null null 2:7"), make.calls.map { it.show() })
        assertEquals(listOf("all", "build"), make.calls.map { call -> make.symbols.single { it.id == call.callerId }.name })
    }

    @Test
    fun `block titles name the statement's own operation`() {
        val dart = parse("s.dart", "class S {\n  int run(int n) {\n    if (n < 0) {\n      return 0;\n    }\n    return n;\n  }\n}\n")
        // The Dart check title has no parentheses around n < 0.
        assertEquals(listOf("Enter run", "Check n < 0", "Return 0", "Return n"), dart.titles("run"))
        val objc = parse("S.m", "@implementation S\n- (void)run {\n    [helper save:item];\n}\n@end\n")
        // An Objective-C message is titled by its selector.
        assertEquals(listOf("Enter run", "Call save()"), objc.titles("run"))
        val php = parse("s.php", "<?php\nfunction run(\$s) {\n    \$s?->checkout();\n}\n")
        // The null-safe ?-> call is titled like a plain call.
        assertEquals(listOf("Enter run", "Call checkout()"), php.titles("run"))
        val kotlin = parse("w.kt", "fun wire() {\n    run(1) { go() }\n    items.map(f).forEach(show)\n}\n")
        // The call inside run's trailing lambda gets no title of its own, and the chain is titled
        // by its last call, forEach.
        assertEquals(listOf("Enter wire", "Call run()", "Loop with forEach"), kotlin.titles("wire"))
        // A call of a call's result has no name of its own: `a` is an argument.
        val js = parse("w.js", "function wire(a, B) {\n  connect(a)(B);\n}\n")
        assertEquals(listOf("Enter wire", "Call connect()"), js.titles("wire"))
        assertEquals(listOf("connect null null 2:2"), js.calls.map { it.show() })
    }

    @Test
    fun `type kinds follow the declared type`() {
        // Go type declarations are kinded by their body, struct or interface.
        assertEquals(listOf("struct S 3-3", "interface I 4-4"), parse("k.go", "package k\n\ntype S struct{}\ntype I interface{}\n").kinds())
        // A Kotlin interface's bodiless method is still a method symbol, and enum class gives the
        // kind enum.
        assertEquals(
            listOf("interface Store 1-1", "method Store.put 1-1", "enum Color 2-2"),
            parse("k.kt", "interface Store { fun put() }\nenum class Color { RED }\n").kinds(),
        )
    }
}
