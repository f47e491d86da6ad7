/*
 * Describes each supported language by the syntax-tree node kinds the parser treats as types,
 * functions, calls and constructors, together with its file extensions, exact file names, family,
 * and whether its files count as code. The companion builds lookup maps from all entries when the
 * class loads. forFile resolves a path by exact file name, then by the name before its first dot,
 * then by lowercased extension. For `.h` files it also reads a sample of the content to pick
 * Objective-C or C++ over C. instanceParameter uses the receiver and instance flags to read the
 * explicit instance name from a function node.
 */
package com.altatix.sourceparser

/**
 * The kind sets hold names that are compared against SyntaxNode.kind, so each string must match
 * the node kind the tree produces exactly. An entry whose sets are all empty is still recognised
 * by file but contributes no types, functions or calls.
 */
enum class Language(
    val id: String,
    val label: String,
    val extensions: Set<String>,
    /** Node kinds treated as classes / structs / interfaces / traits. */
    val types: Set<String>,
    /** Node kinds treated as functions / methods. */
    val functions: Set<String>,
    /** Node kinds treated as call expressions. */
    val calls: Set<String>,
    /** Node kinds treated as constructors / initializers. */
    val constructors: Set<String> = emptySet(),
    /** Family of related languages sharing the same shape logic. */
    val family: String = id,
    /** False for languages whose files are not source code. */
    val code: Boolean = true,
    /** Exact file names routed to this language irrespective of extension. */
    val names: Set<String> = emptySet(),
    /** Field that names the receiver of a bare method, e.g. Go's `receiver`. */
    val receiverField: String? = null,
    /**
     * True when a type's methods take an explicit instance first parameter
     * (Python `self`).
     */
    val instanceFirstParameter: Boolean = false,
) {
    /**
     * Java has no constructors set because constructor and compact constructor declarations are
     * already listed among its function kinds.
     */
    JAVA(
        id = "java",
        label = "Java",
        extensions = setOf("java"),
        types = setOf(
            "class_declaration",
            "interface_declaration",
            "enum_declaration",
            "record_declaration",
            "annotation_type_declaration",
        ),
        functions = setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
        calls = setOf("method_invocation", "object_creation_expression"),
    ),
    /**
     * Secondary constructors are matched as functions, while the primary `constructor` kind is
     * kept in the separate constructors set.
     */
    KOTLIN(
        id = "kotlin",
        label = "Kotlin",
        extensions = setOf("kt", "kts"),
        types = setOf("class_declaration", "object_declaration"),
        functions = setOf("function_declaration", "secondary_constructor"),
        calls = setOf("call_expression"),
        constructors = setOf("constructor"),
    ),
    /**
     * instanceFirstParameter makes instanceParameter return the first parameter of a def whose
     * nearest enclosing scope is a class_definition. For example, `def run(self, x)` inside a
     * class yields "self".
     */
    PYTHON(
        id = "python",
        label = "Python",
        extensions = setOf("py", "pyi"),
        types = setOf("class_definition"),
        functions = setOf("function_definition"),
        calls = setOf("call"),
        constructors = setOf("__init__"),
        instanceFirstParameter = true,
    ),
    /**
     * receiverField makes instanceParameter read the receiver list instead of the parameters. For
     * example, `func (s *Server) Run()` yields "s".
     */
    GO(
        id = "go",
        label = "Go",
        extensions = setOf("go"),
        types = setOf("type_spec"),
        functions = setOf("function_declaration", "method_declaration"),
        calls = setOf("call_expression", "composite_literal"),
        receiverField = "receiver",
    ),
    /**
     * impl_item is listed as a type, so functions inside an impl block have a type ancestor.
     * struct_expression is listed as a call, so struct literals are counted as calls.
     */
    RUST(
        id = "rust",
        label = "Rust",
        extensions = setOf("rs"),
        types = setOf("struct_item", "enum_item", "trait_item", "union_item", "impl_item"),
        functions = setOf("function_item"),
        calls = setOf("call_expression", "struct_expression"),
        constructors = setOf("new"),
    ),
    TYPESCRIPT(
        id = "typescript",
        label = "TypeScript",
        extensions = setOf("ts", "mts", "cts"),
        types = setOf("class_declaration", "abstract_class_declaration", "interface_declaration", "class"),
        functions = setOf("function_declaration", "generator_function_declaration", "method_definition"),
        calls = setOf("call_expression", "new_expression"),
        constructors = setOf("constructor"),
        family = "js",
    ),
    /**
     * Reusing TYPESCRIPT's sets works only because enum entries are constructed in declaration
     * order. If TSX were moved above TYPESCRIPT, it would read an entry that is not yet
     * initialised.
     */
    TSX(
        id = "tsx",
        label = "TSX",
        extensions = setOf("tsx"),
        types = TYPESCRIPT.types,
        functions = TYPESCRIPT.functions,
        calls = TYPESCRIPT.calls,
        constructors = TYPESCRIPT.constructors,
        family = "js",
    ),
    JAVASCRIPT(
        id = "javascript",
        label = "JavaScript",
        extensions = setOf("js", "jsx", "mjs", "cjs"),
        types = setOf("class_declaration", "class"),
        functions = setOf("function_declaration", "generator_function_declaration", "method_definition"),
        calls = setOf("call_expression", "new_expression"),
        constructors = setOf("constructor"),
        family = "js",
    ),
    PHP(
        id = "php",
        label = "PHP",
        extensions = setOf("php"),
        types = setOf("class_declaration", "interface_declaration", "trait_declaration", "enum_declaration"),
        functions = setOf("method_declaration", "function_definition"),
        calls = setOf(
            "function_call_expression",
            "member_call_expression",
            "nullsafe_member_call_expression",
            "scoped_call_expression",
            "object_creation_expression",
        ),
        constructors = setOf("__construct"),
    ),
    /**
     * C owns the `h` extension, so forFile starts every header from C and only switches it after
     * sniffing the content.
     */
    C(
        id = "c",
        label = "C",
        extensions = setOf("c", "h"),
        types = setOf("struct_specifier", "union_specifier"),
        functions = setOf("function_definition"),
        calls = setOf("call_expression"),
        family = "c",
    ),
    /**
     * C++ has no `h` extension, so a `.h` file reaches C++ only when its sample matches
     * CPP_HEADER. namespace_definition is listed as a type here.
     */
    CPP(
        id = "cpp",
        label = "C++",
        extensions = setOf("cc", "cpp", "cxx", "c++", "hpp", "hh", "hxx", "h++", "ipp", "tpp"),
        types = setOf("class_specifier", "struct_specifier", "union_specifier", "namespace_definition"),
        functions = setOf("function_definition"),
        calls = setOf("call_expression", "new_expression"),
        family = "c",
    ),
    SWIFT(
        id = "swift",
        label = "Swift",
        extensions = setOf("swift"),
        types = setOf("class_declaration", "protocol_declaration"),
        functions = setOf("function_declaration", "init_declaration", "deinit_declaration"),
        calls = setOf("call_expression"),
        constructors = setOf("init"),
    ),
    RUBY(
        id = "ruby",
        label = "Ruby",
        extensions = setOf("rb", "rake", "gemspec", "ru"),
        types = setOf("class", "module", "singleton_class"),
        functions = setOf("method", "singleton_method"),
        calls = setOf("call"),
        constructors = setOf("initialize"),
    ),
    CSHARP(
        id = "csharp",
        label = "C#",
        extensions = setOf("cs"),
        types = setOf(
            "class_declaration",
            "interface_declaration",
            "struct_declaration",
            "record_declaration",
            "enum_declaration",
        ),
        functions = setOf("method_declaration", "constructor_declaration", "local_function_statement"),
        calls = setOf("invocation_expression", "object_creation_expression"),
    ),
    SCALA(
        id = "scala",
        label = "Scala",
        extensions = setOf("scala", "sc"),
        types = setOf("class_definition", "object_definition", "trait_definition", "enum_definition"),
        functions = setOf("function_definition", "function_declaration"),
        calls = setOf("call_expression", "instance_expression"),
    ),
    /**
     * Lua has no type kinds, so no node is ever treated as a class.
     */
    LUA(
        id = "lua",
        label = "Lua",
        extensions = setOf("lua"),
        types = emptySet(),
        functions = setOf("function_declaration"),
        calls = setOf("function_call"),
    ),
    /**
     * Dart has an empty calls set, so no call expressions are counted for its files.
     */
    DART(
        id = "dart",
        label = "Dart",
        extensions = setOf("dart"),
        types = setOf("class_definition", "mixin_declaration", "enum_declaration", "extension_declaration"),
        functions = setOf("function_signature"),
        calls = emptySet(),
    ),
    OBJC(
        id = "objc",
        label = "Objective-C",
        extensions = setOf("m", "mm"),
        types = setOf("class_interface", "class_implementation", "protocol_declaration"),
        functions = setOf("method_definition", "function_definition"),
        calls = setOf("message_expression", "call_expression"),
        constructors = setOf("init"),
        family = "c",
    ),
    /**
     * Every shell `command` node counts as a call.
     */
    BASH(
        id = "bash",
        label = "Shell",
        extensions = setOf("sh", "bash", "zsh"),
        types = emptySet(),
        functions = setOf("function_definition"),
        calls = setOf("command"),
    ),
    /**
     * Make rules are treated as functions and words as calls, yet code is false, so isCode reports
     * Makefiles as non-code. The names set routes extensionless Makefiles here.
     */
    MAKE(
        id = "make",
        label = "Makefile",
        extensions = setOf("mk", "make"),
        types = emptySet(),
        functions = setOf("rule"),
        calls = setOf("word"),
        code = false,
        names = setOf("Makefile", "makefile", "GNUmakefile"),
    ),
    /**
     * Groovy files are recognised and counted as code but yield no types, functions or calls.
     */
    GROOVY(
        id = "groovy",
        label = "Groovy",
        extensions = setOf("groovy", "gvy"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
    ),
    JSON(
        id = "json",
        label = "JSON",
        extensions = setOf("json"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        code = false,
    ),
    YAML(
        id = "yaml",
        label = "YAML",
        extensions = setOf("yml", "yaml"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        code = false,
    ),
    CSS(
        id = "css",
        label = "CSS",
        extensions = setOf("css"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        code = false,
    ),
    SCSS(
        id = "scss",
        label = "SCSS",
        extensions = setOf("scss"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        code = false,
    ),
    SQL(
        id = "sql",
        label = "SQL",
        extensions = setOf("sql"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        code = false,
    ),
    /**
     * Through the base-name check in forFile, names such as "Dockerfile.prod" also resolve here,
     * because the part before the first dot is "Dockerfile".
     */
    DOCKERFILE(
        id = "dockerfile",
        label = "Dockerfile",
        extensions = setOf("dockerfile"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        code = false,
        names = setOf("Dockerfile", "Containerfile"),
    ),
    /**
     * Vue and Svelte share the js family and count as code, but they define no node kinds of their
     * own.
     */
    VUE(
        id = "vue",
        label = "Vue",
        extensions = setOf("vue"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        family = "js",
    ),
    SVELTE(
        id = "svelte",
        label = "Svelte",
        extensions = setOf("svelte"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        family = "js",
    ),
    /**
     * HTML is in the js family but has code set to false, so isCode rejects it.
     */
    HTML(
        id = "html",
        label = "HTML",
        extensions = setOf("html", "htm", "xhtml"),
        types = emptySet(),
        functions = emptySet(),
        calls = emptySet(),
        family = "js",
        code = false,
    );

    /** Instance names in a file of this language (see [Highlights.instances]). */
    val instances: Set<String> get() = Highlights.instances(this)

    /**
     * The explicit instance parameter of [function] (Go receiver, Python self),
     * or null.
     */
    fun instanceParameter(function: SyntaxNode, tree: SyntaxTree): String? {
        // Every path in this branch returns, so a language with a receiverField never reaches the
        // instanceFirstParameter check. A missing receiver field, an empty receiver list or an
        // unnamed receiver such as `func (*T) M()` all give null.
        receiverField?.let { field ->
            val list = function.field(field) ?: return null
            // The first named, non-comment child of the receiver list is the parameter
            // declaration, and its "name" field holds the identifier.
            val receiver = list.children
                .firstOrNull { it.isNamed && !it.isComment }
                ?: return null
            return receiver.field("name")?.let(tree::text)
        }
        // The ancestor search below stops at the first type or function kind. A def nested inside
        // another function therefore finds that function and returns null, as does a def with no
        // enclosing type.
        if (!instanceFirstParameter) return null
        // Only methods whose nearest enclosing scope is a type have an instance parameter.
        val owner = function.ancestors()
            .firstOrNull { it.kind in types || it.kind in functions }
            ?.takeIf { it.kind in types }
            ?: return null

        val list = function.field("parameters") ?: return null
        val first = list.children
            .firstOrNull { it.isNamed && !it.isComment }
            ?: return null
        // The first parameter may be a bare identifier or a wrapper node, such as a typed or
        // default parameter. In the wrapper case, its first identifier child is taken as the name.
        val name = if (first.kind == "identifier") first
        else first.children.firstOrNull { it.kind == "identifier" }
        return name?.let(tree::text)
    }

    companion object {
        /**
         * toMap keeps the last pair for a repeated key, so if two entries shared an extension, the
         * later entry would win.
         */
        private val byExtension: Map<String, Language> =
            entries.flatMap { language -> language.extensions.map { it to language } }.toMap()

        private val byId: Map<String, Language> = entries.associateBy { it.id }

        /**
         * Only entries with a names set contribute here: Makefile variants and the Dockerfile and
         * Containerfile names.
         */
        private val byName: Map<String, Language> =
            entries.flatMap { language -> language.names.map { it to language } }.toMap()

        /**
         * The extension is lowercased before lookup, so "Main.JAVA" resolves to Java. The map keys
         * are used as declared.
         */
        fun forExtension(extension: String): Language? = byExtension[extension.lowercase()]

        /**
         * The id lookup is exact and case-sensitive; an unknown id gives null.
         */
        fun forId(id: String): Language? = byId[id]

        /**
         * Resolves a language from a file's name, consulting `.h` headers only
         * when the name alone cannot decide.
         */
        fun forFile(name: String, head: () -> String): Language? {
            // Directories are stripped only at '/', so the whole string is used when there is no
            // slash.
            val fileName = name.substringAfterLast('/')
            byName[fileName]?.let { return it }
            // The base name is the part before the first dot. For example, "Makefile.inc" gives
            // "Makefile", which resolves to Make.
            fileName.substringBefore('.').let { base -> byName[base]?.let { return it } }

            // A name without a dot yields an empty extension, and the lookup then returns null.
            // "a.tar.gz" yields "gz".
            val extension = fileName.substringAfterLast('.', "")
            val guess = forExtension(extension) ?: return null
            // head is invoked only for `.h` files, so content is read only when the extension
            // cannot decide the language.
            if (!extension.equals("h", ignoreCase = true)) return guess

            // The Objective-C pattern is tried first, so a header that matches both patterns
            // resolves to Objective-C. When the sample matches neither pattern, the C guess
            // stands.
            val sample = head()
            return when {
                OBJC_HEADER.containsMatchIn(sample) -> OBJC
                CPP_HEADER.containsMatchIn(sample) -> CPP
                else -> guess
            }
        }

        /**
         * True for files that are source code, false for data and markup.
         * Unrecognised files are not code either.
         */
        fun isCode(path: String): Boolean = forFile(path) { "" }?.code ?: false

        /**
         * MULTILINE lets ^ match at the start of every line, so a directive such as `#import`
         * anywhere in the sample counts, even when it is indented.
         */
        private val OBJC_HEADER = Regex("""^\s*(@interface|@protocol|@class|@import|#import)\b""", RegexOption.MULTILINE)

        /**
         * The ^ anchor applies only to the first alternative. "::" and "std::" match anywhere in
         * the sample, including inside comments or strings.
         */
        private val CPP_HEADER = Regex(
            """^\s*(class|namespace|template\s*<|public:|private:|protected:)|::|\bstd::""",
            RegexOption.MULTILINE,
        )

        /** Markup languages. */
        val MARKUP: Set<Language> = setOf(HTML, VUE, SVELTE)
    }
}
