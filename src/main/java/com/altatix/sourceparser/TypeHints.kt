package com.altatix.sourceparser

/**
 * Type hints read from a parsed file: the type each declared name is given or constructed as, and
 * the names that hold members of the enclosing instance.
 */
internal class TypeHints(private val language: Language, private val tree: SyntaxTree) {
    /** Every name bound to a nameable type in the file. Names are not scoped to their function. */
    fun collect(): Map<String, String> {
        val hints = HashMap<String, String>()
        for (node in tree.root.walk()) {
            if (declarationLike(node.kind)) {
                // A written type wins over a constructed one, and a declaration with neither binds
                // nothing.
                val type = declaredType(node) ?: constructedType(node) ?: continue
                for (name in declaredNames(node, tree)) {
                    if (name != "this") {
                        // The first declaration met in the walk keeps the name, so a later
                        // same-named declaration elsewhere in the file never replaces it.
                        hints.putIfAbsent(name, type)
                    }
                }
            }
        }
        return hints
    }

    /**
     * The names that hold members of the enclosing instance: names assigned through the instance,
     * declared with an access modifier, or declared directly inside a type, and locals whose
     * initializer is one of those names.
     */
    fun held(): Set<String> {
        val members = HashSet<String>()
        val locals = ArrayList<Pair<List<String>, String>>()
        for (node in tree.root.walk()) {
            if (declarationLike(node.kind)) {
                val names = declaredNames(node, tree).filter { it != "this" }
                if (names.isNotEmpty()) {
                    // The branches are tried in order. A name assigned through the instance counts
                    // as a member even without a modifier.
                    when {
                        // Written through the instance.
                        throughInstance(node) -> members.addAll(names)

                        // Declared with an access modifier, or as a member of a type.
                        node.children.any { it.kind == "accessibility_modifier" || (it.kind == "visibility_modifier" && "parameter" in node.kind) } -> members.addAll(names)
                        // Only the nearest enclosing type or function counts, so a declaration
                        // inside a method of a type is not a member.
                        enclosing(node)?.let { it.kind in language.types } == true -> members.addAll(names)

                        // Held as another name, pending whether that name is a member.
                        else -> initializer(node)?.let { locals.add(names to tree.text(it).trim()) }
                    }
                }
            }
        }
        // Locals are resolved only after every member is known, so a local may come before its
        // member in the walk. Only one level is followed: a local aliasing another held local is
        // not added.
        val held = HashSet(members)
        for ((names, value) in locals) {
            // A value that resolves to the instance itself is never treated as a member name.
            val target = normalizeReceiver(value)?.takeIf { it != "this" }
            if (target in members) {
                held.addAll(names)
            }
        }
        return held
    }

    private fun initializer(node: SyntaxNode): SyntaxNode? {
        node.field("value")?.let { return it }
        node.field("right")?.let { return it }
        // `val x = expr`: the value follows the variable_declaration.
        val declaration = node.children.indexOfFirst { it.kind == "variable_declaration" }
        if (declaration >= 0) {
            // This is the first named, non-comment child after the variable_declaration, which
            // skips the `=` token.
            return node.children.drop(declaration + 1).firstOrNull { it.isNamed && !it.isComment }
        }
        return null
    }

    /**
     * Whether the declaration assigns through the instance: through the language's instance
     * expression, or through the enclosing function's own instance parameter.
     */
    private fun throughInstance(node: SyntaxNode): Boolean {
        val left = node.field("left") ?: return false
        val receiver = left.field("object") ?: return false
        if (receiver.kind in language.instances) {
            return true // a field of the enclosing object
        }
        val function = node.ancestors().firstOrNull { it.kind in language.functions } ?: return false
        // Otherwise the receiver must be the parameter the function receives its instance as.
        val instance = language.instanceParameter(function, tree)
        // The receiver's text must equal the parameter name exactly.
        return instance != null && instance == tree.text(receiver)
    }

    /**
     * The nearest enclosing type or function, or parameter list: a parameter of a method declared
     * without a body (C++, a TypeScript interface) sits in a type, yet is no member of it.
     */
    private fun enclosing(node: SyntaxNode): SyntaxNode? = node.ancestors().firstOrNull { it.kind in language.types || it.kind in language.functions || it.kind in PARAMETER_LISTS }

    /**
     * Whether a kind can declare a name: it is not a type or function itself, not an excluded kind,
     * and contains one of the declaration words.
     */
    private fun declarationLike(kind: String): Boolean {
        // Kinds such as a function declaration contain a declaration word, so types and functions
        // are excluded first.
        if (kind in language.types || kind in language.functions || kind in NOT_DECLARATIONS) {
            return false
        }
        // This is a substring match: `short_var_declaration` and `formal_parameter` both qualify.
        return DECLARATION_WORDS.any { it in kind }
    }

    /** The type a declaration names outright. */
    private fun declaredType(node: SyntaxNode): String? {
        // A property carries its type on the variable_declaration inside it.
        if (node.kind == "property_declaration") {
            // If the inner variable_declaration has no type, the property's own fields are tried
            // next.
            node.child("variable_declaration")?.let { declaredType(it)?.let { type -> return type } }
        }
        val typeNode =
            node.field("type") ?: node.child("user_type", "type_annotation", "nullable_type")
                ?: node.fields("name").firstOrNull { it.kind == "user_type" || it.kind == "type_annotation" }
                ?: return null
        return typeName(typeNode)
    }

    /** The type a value is constructed as, which is a type whether or not it is written like one. */
    private fun constructedType(node: SyntaxNode): String? {
        // An explicit value or right side is preferred. Otherwise the last call-like child is
        // used.
        val value = (
            node.field("value") ?: node.field("right")
                ?: node.children.lastOrNull { it.kind in setOf("call_expression", "call", "object_creation_expression", "new_expression") }
                ?: return null
        ).let {
            // References, unary operators, await, try and parentheses wrap the value they yield;
            // unwrap up to four layers.
            var node = it
            // Each pass strips at most one wrapper. A value wrapped more than four deep keeps a
            // wrapper kind, and the `when` below yields null.
            repeat(4) {
                if (node.kind in setOf("pointer_expression", "unary_expression", "await_expression", "try_expression", "parenthesized_expression", "expression_list")) {
                    // A wrapper with no named child means no constructed type.
                    node = node.firstNamed() ?: return null
                }
            }
            node
        }
        return when (value.kind) {
            "new_expression", "object_creation_expression" ->
                (value.field("constructor") ?: value.field("type") ?: value.child("name", "qualified_name"))
                    ?.let { typeName(it) }

            "composite_literal" -> value.field("type")?.let { typeName(it) }

            "struct_expression" -> value.field("name")?.let { typeName(it) }

            // `Connection::new(..)` and `User.new(..)` build one, `connect(..)` may not.
            "call_expression" if language == Language.RUST && value.field("function")?.kind == "scoped_identifier" -> {
                val callee = value.field("function")
                // Only `Path::new` counts. `Path::with_capacity(..)` yields no type.
                if (callee != null && callee.field("name")?.let { tree.text(it) } == "new") {
                    callee.field("path")?.let { typeName(it) }
                } else {
                    null
                }
            }

            "call" if language == Language.RUBY -> {
                val receiver = value.field("receiver")
                if (receiver == null) {
                    null
                } else {
                    // `User.new(..)` gives the receiver's name. Any other method on a receiver
                    // gives none.
                    if (value.field("method")?.let { tree.text(it) } == "new") typeName(receiver) else null
                }
            }

            "call", "call_expression" -> // Python and Scala write no keyword; the convention is that a
                // type is named in CapWords and a function is not. Go capitalizes functions too.
                (value.field("function") ?: value.firstNamed())?.takeIf { it.kind in NAME_KINDS_FOR_TYPES && language != Language.GO }
                    ?.let { tree.text(it) }
                    ?.takeIf { it.first().isUpperCase() }

            else -> null
        }
    }

    private fun typeName(node: SyntaxNode): String? {
        // `Box<Handler>` is `Handler` wherever a handler is wanted; outside the wrappers the
        // arguments are components of the type, not the type itself.
        if (node.kind == "generic_type") {
            node.field("type")?.let { name ->
                if (tree.text(name) in WRAPPERS) {
                    // Only the first type argument is followed, recursively: `Arc<Mutex<Handler>>`
                    // gives `Handler`. `Vec<Handler>` is not a wrapper and gives `Vec`.
                    node.field("type_arguments")?.firstNamed()?.let { return typeName(it) }
                }
            }
        }
        // References, pointers, `dyn` and `impl` types name the type they wrap.
        if (node.kind in setOf("reference_type", "pointer_type", "dynamic_type", "abstract_type")) {
            (node.field("type") ?: node.field("trait") ?: node.firstNamed())?.let { return typeName(it) }
        }
        val name =
            if (node.kind in NAME_KINDS_FOR_TYPES) node else node.walk().firstOrNull { it.kind in NAME_KINDS_FOR_TYPES }
                ?: return null
        // The last segment of a scoped name, without generic arguments: `std::os::fd::OwnedFd` is
        // `OwnedFd`.
        val text = tree.text(name).substringBefore('<').split("::", ".", "\\").last().trim()
        // A name that is empty or does not start with a letter gives no type.
        return text.takeIf { it.isNotEmpty() && it.first().isLetter() }
    }

    private companion object {
        val DECLARATION_WORDS = listOf("parameter", "declaration", "declarator", "field", "property", "assignment", "short_var")
        val NOT_DECLARATIONS =
            setOf(
                "import_declaration", "package_declaration", "namespace_definition", "type_declaration",
                "namespace_use_declaration", "field_declaration_list", "field_identifier",
                "property_identifier", "formal_parameters", "parameter_list", "parameters",
                "function_value_parameters", "method_parameters",
                "enum_declaration", "interface_declaration",
            )

        val PARAMETER_LISTS = setOf("formal_parameters", "parameter_list", "parameters", "function_value_parameters", "method_parameters")

        /** Rust's standard-library containers, which hold the type written in them. */
        val WRAPPERS = setOf("Box", "Arc", "Rc", "RefCell", "Cell", "Mutex", "RwLock", "Option", "Pin", "Weak")

        val NAME_KINDS_FOR_TYPES =
            setOf("type_identifier", "identifier", "simple_identifier", "name", "constant", "scope_resolution", "qualified_name", "user_type")
    }
}
