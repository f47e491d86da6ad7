/*
 * Walks a parsed syntax tree depth-first and turns type declarations and function declarations
 * into ParsedSymbol records, and call expressions inside functions into ParsedCall records. visit
 * carries three pieces of context down the recursion: the owner name, the nearest enclosing
 * function symbol and whether the walk is inside a type. function, typeName and call handle each
 * grammar's own node shapes. Results build up in two lists exposed through symbols and calls, so
 * run must be called before those are read. Type hints and held names are computed once, when the
 * object is constructed.
 */
package com.altatix.sourceparser

import kotlin.math.max

/**
 * Parsing rules follow language, but the language id written into each symbol comes from
 * reportedLanguage, which defaults to the same value.
 */
internal class Extractor(
    private val path: String,
    private val language: Language,
    private val tree: SyntaxTree,
    private val reportedLanguage: Language = language
) {
    /**
     * Filled only by run; symbols and calls expose these same lists rather than copies.
     */
    private val symbolList = mutableListOf<ParsedSymbol>()
    private val callList = mutableListOf<ParsedCall>()
    /**
     * Ids for every symbol in this file come from this one instance, in the order visit reaches
     * them.
     */
    private val ids = Occurrences()
    /**
     * Owner for top-level declarations; visit compares against it to tell file-level types from
     * nested ones.
     */
    private val fileOwner = SourceParser.fileOwner(path)
    /**
     * Used as a lookup from a local receiver name to a type, through hints::get in call.
     */
    private val hints = TypeHints(language, tree).collect()
    /**
     * Queried with `in` by heldReceiver, for both the first and the second receiver segment.
     */
    private val held = TypeHints(language, tree).held()
    private val blocks = StatementBlocks(language, tree)

    /**
     * Starts at the root with the file owner, no enclosing function, and outside any type.
     */
    fun run() = visit(tree.root, fileOwner, null, false)

    val symbols: List<ParsedSymbol> get() = symbolList
    val calls: List<ParsedCall> get() = callList

    /**
     * Each node can contribute a type symbol, a function symbol and a call; the updated context
     * applies only to its children.
     */
    private fun visit(node: SyntaxNode, owner: String, current: ParsedSymbol?, inType: Boolean) {
        var nextOwner = owner
        var nextCurrent = current
        var nextInType = inType
        if (node.kind in language.types) {
            val name = typeName(node)
            if (name != null) {
                nextOwner = name
                // A namespace changes the owner but does not count as a type, so functions
                // directly inside it are still kinds of "function".
                nextInType = node.kind != "namespace_definition"
                // A Rust impl block sets the owner for its methods but adds no symbol of its own.
                if (node.kind != "impl_item") {
                    // A top-level class gets "" as parent; a class nested in Outer, or inside a
                    // namespace, gets that name.
                    val parent = if (inType || owner != fileOwner) owner else ""
                    symbolList += symbol(node, name, parent, typeKind(node), false)
                }
            }
        }
        val fn = function(node)
        if (fn != null) {
            // An owner found on the declaration itself, such as a Go receiver type or a C++
            // qualified scope, overrides the walk's owner.
            val resolvedOwner = fn.owner ?: owner
            val sym = symbol(
                fn.node,
                fn.name,
                resolvedOwner,
                functionKind(fn, resolvedOwner, fn.owner != null || inType),
                true,
                fn
            )
            symbolList += sym
            // Calls below this node are attributed to this function until a nested function
            // replaces it.
            nextCurrent = sym
        }
        // Calls are only recorded inside a function, and take the nearest enclosing function's id
        // as callerId. Calls at file or type level are dropped.
        nextCurrent?.let { caller -> if (node.kind in language.calls) call(node)?.let { callList += it.copy(callerId = caller.id) } }
        node.children.forEach { visit(it, nextOwner, nextCurrent, nextInType) }
    }

    /**
     * Builds one symbol record; callable marks functions, and fn adds parameters and statement
     * blocks.
     */
    private fun symbol(
        node: SyntaxNode,
        name: String,
        owner: String,
        kind: String,
        callable: Boolean,
        fn: FunctionDecl? = null
    ): ParsedSymbol {
        val body = fn?.body
        // The body can lie outside the node (see the Dart function_signature case), so the end
        // line takes the later of the two.
        val end = max(node.endLine, body?.endLine ?: 0)
        val id = ids.id(path, owner, name, kind)
        val signature = signature(node)
        // When the body extends past the node, the snippet runs from the node start to the body
        // end, with its length clamped to the bytes that remain.
        val text = if (body != null && body.endByte > node.endByte)
            String(tree.bytes, node.startByte, (body.endByte - node.startByte).coerceAtMost(tree.bytes.size - node.startByte), Charsets.UTF_8)
        else tree.text(node)
        return ParsedSymbol(
            id,
            name,
            owner,
            kind,
            callable,
            reportedLanguage.id,
            path,
            node.startLine,
            end,
            signature,
            text.take(SourceParser.MAX_SNIPPET),
            fn?.let { parameters(it) }.orEmpty(),
            fn?.let { blocks.of(it.node, it.body, name) }.orEmpty()
        )
    }

    /**
     * Takes the header text before the body, collapses whitespace, drops a trailing "{" and caps
     * it at 240 characters. For example "fun add(a: Int,\n b: Int): Int {" becomes "fun add(a:
     * Int, b: Int): Int". With no body, it falls back to the node's first line.
     */
    private fun signature(node: SyntaxNode): String {
        val body = node.field(
            "body"
        ) ?: node.child("function_body", "class_body", "block", "compound_statement", "statement_block", "declaration_list", "field_declaration_list")
        // A body at or before the node start gives no usable header slice.
        val raw = if (body != null && body.startByte > node.startByte)
            String(tree.bytes, node.startByte, body.startByte - node.startByte, Charsets.UTF_8)
        else tree.text(node).lineSequence().first()
        return raw.replace(Regex("\\s+"), " ").trim().removeSuffix("{").trim().take(240)
    }

    /**
     * Returns the declared type name per grammar, or null; any result that does not match
     * IDENTIFIER is dropped.
     */
    private fun typeName(node: SyntaxNode): String? = when {
        // The name comes from the implemented type, e.g. "impl Foo<T>" gives "Foo".
        language == Language.RUST && node.kind == "impl_item" -> node.field("type")?.lastSegment()
        // Only struct and interface type specs are named, so `type ID int` yields null.
        language == Language.GO -> node.field("type")?.takeIf { it.kind in setOf("struct_type", "interface_type") }
            ?.let { node.field("name")?.let(tree::text) }
        (language == Language.C || language == Language.CPP) && node.kind != "namespace_definition" && node.field("body") == null -> null
        language == Language.KOTLIN -> node.child("type_identifier", "simple_identifier")?.let(tree::text)
        language == Language.OBJC || language == Language.DART ->
            (node.field("name") ?: node.child("identifier", "type_identifier"))?.lastSegment()
        else -> node.field("name")?.lastSegment()
    }?.takeIf { IDENTIFIER.matches(it) }

    /**
     * Maps grammar kinds onto a small fixed vocabulary. The order matters: "class_interface" must
     * be tested before the "interface" substring, and kind-based tests come before the text
     * prefixes. For example, the Kotlin "enum class Color" is a class_declaration, so it falls to
     * the text test and becomes "enum".
     */
    private fun typeKind(node: SyntaxNode): String {
        // A Go type_spec holds its struct_type or interface_type in its type field.
        val kind = if (language == Language.GO) node.field("type")?.kind ?: node.kind else node.kind
        // The text prefix separates declarations whose node kind is generic, such as Kotlin's
        // class_declaration.
        val text = tree.text(node).trimStart().take(40)
        return when {
            kind == "class_interface" -> "class"
            kind.contains("interface") || kind.contains("protocol") || kind.contains("trait") -> "interface"
            kind.contains("namespace") -> "namespace"
            kind == "module" -> "module"
            kind.contains("struct") || text.startsWith("struct ") -> "struct"
            kind.contains("enum") || text.startsWith("enum ") -> "enum"
            // A Kotlin interface is a class_declaration too.
            text.startsWith("interface ") -> "interface"
            text.startsWith("extension ") -> "extension"
            text.startsWith("object ") -> "object"
            else -> "class"
        }
    }

    /**
     * Returns a FunctionDecl for a function node of the current grammar. In the JS family it also
     * returns one for a declarator, assignment, pair or field whose value is a function
     * expression. Otherwise it returns null.
     */
    private fun function(node: SyntaxNode): FunctionDecl? {
        if (node.kind in language.functions) {
            // A Go method's owner is the first type identifier in its receiver, e.g. "(s *Server)"
            // gives "Server".
            val owner = if (language == Language.GO && node.kind == "method_declaration")
                node.field("receiver")?.walk()?.firstOrNull { it.kind == "type_identifier" }?.let(tree::text) else null
            val decl = when {
                node.kind == "init_declaration" -> FunctionDecl(node, "init", owner, body(node), null)
                node.kind == "deinit_declaration" -> FunctionDecl(node, "deinit", owner, body(node), null)
                node.kind == "secondary_constructor" -> FunctionDecl(
                    node,
                    "constructor",
                    owner,
                    body(node),
                    node.child("function_value_parameters")
                )

                (language == Language.C || language == Language.CPP || language == Language.OBJC) &&
                    node.kind == "function_definition" -> {
                    val declarator = node.field("declarator") ?: return null
                    // A declarator that does not unwrap to a name makes the whole definition
                    // produce nothing.
                    val (name, scope) = declaratorName(declarator) ?: return null
                    FunctionDecl(
                        node,
                        name,
                        scope ?: owner,
                        node.field("body"),
                        declarator.walk().firstOrNull { it.kind == "function_declarator" }?.field("parameters")
                    )
                }

                // "function M.f()" gives name "f" with owner "M", and "function M:g()" gives "g";
                // a plain name has no table and no owner.
                node.kind == "function_declaration" && language == Language.LUA -> {
                    val target = node.field("name") ?: return null
                    val functionName = target.field("field") ?: target.field("method") ?: target
                    FunctionDecl(node, tree.text(functionName), target.field("table")?.let(tree::text), body(node), params(node))
                }

                // A Make rule is named after the first word of its targets, with its recipe as
                // body.
                node.kind == "rule" -> {
                    val targets = node.child("targets") ?: return null
                    val name = targets.child("word") ?: return null
                    FunctionDecl(node, tree.text(name), null, node.child("recipe"), null)
                }

                // A Dart signature's body is the next sibling of the signature, or of its
                // method_signature wrapper, and is taken only if it is a function_body.
                node.kind == "function_signature" -> {
                    val holder = node.parent?.takeIf { it.kind == "method_signature" } ?: node
                    val sibling = holder.parent?.children?.let { all -> all.getOrNull(all.indexOf(holder) + 1) }
                        ?.takeIf { it.kind == "function_body" }
                    FunctionDecl(node, tree.text(node.field("name") ?: return null), owner, sibling, node.child("formal_parameter_list"))
                }

                node.kind == "method_definition" && language == Language.OBJC -> {
                    val name = node.child("identifier") ?: return null
                    FunctionDecl(node, tree.text(name), owner, body(node), null)
                }

                else -> {
                    // Kotlin names come from the simple_identifier child and are used unsplit,
                    // keeping backticked names whole.
                    val nameNode = if (language == Language.KOTLIN) node.child("simple_identifier") else node.field("name")
                    val name = nameNode?.let { if (language == Language.KOTLIN) tree.text(it) else it.lastSegment() } ?: return null
                    FunctionDecl(node, name, owner, body(node), params(node))
                }
            }
            // Besides plain identifiers, the filter lets through Kotlin backticked names, C++
            // destructors like "~Foo", operators like "operator==", and Make targets.
            return decl.takeIf {
                IDENTIFIER.matches(it.name) ||
                    language == Language.KOTLIN && it.name.startsWith('`') && it.name.endsWith('`') ||
                    it.name.startsWith("~") || it.name.startsWith("operator") ||
                    language == Language.MAKE && MAKE_TARGET.matches(it.name)
            }
        }
        if (language.family != "js") return null
        // The function value is under "value" for declarators and fields, or under "right" for
        // assignments.
        val value = node.field("value") ?: node.field("right") ?: return null
        if (value.kind !in FUNCTION_VALUES) return null
        val name = when (node.kind) {
            "variable_declarator" -> node.field("name")?.takeIf { it.kind == "identifier" }?.let(tree::text)
            "assignment_expression" -> node.field("left")?.let {
                // "obj.handler = function() {}" is named "handler"; a plain left side uses its
                // whole text.
                if (it.kind == "member_expression") it.field("property")?.let(tree::text) else tree.text(it)
            }
            "pair" -> node.field("key")?.let(tree::text)?.trim('"', '\'')
            "public_field_definition", "field_definition" -> (node.field("name") ?: node.field("property"))?.let(tree::text)
            else -> null
        } ?: return null
        if (!IDENTIFIER.matches(name)) return null
        // An arrow function with an expression body uses the value itself as body, and a single
        // unparenthesised parameter sits under "parameter".
        return FunctionDecl(node, name, null, value.field("body") ?: value, value.field("parameters") ?: value.field("parameter"))
    }

    /**
     * The field wins; otherwise the first child of the listed kinds is used.
     */
    private fun body(node: SyntaxNode) = node.field("body") ?: node.child(
        "function_body",
        "block",
        "statement_block",
        "compound_statement",
        "body_statement",
        // A Kotlin secondary constructor holds its statements bare, with no block around them.
        "statements"
    )

    private fun params(node: SyntaxNode) = node.field("parameters") ?: node.child(
        "function_value_parameters",
        "parameters",
        "formal_parameters",
        "parameter_list",
        "method_parameters"
    )

    // Unwraps nested C/C++ declarators down to the declared name and its enclosing scope, if any.
    private fun declaratorName(start: SyntaxNode): Pair<String, String?>? {
        var current: SyntaxNode? = start
        // At most 12 levels are unwrapped before giving up with null.
        repeat(12) {
            val node = current ?: return null
            when (node.kind) {
                "identifier", "operator_name", "destructor_name", "field_identifier", "type_identifier" ->
                    return tree.text(node) to null
                "qualified_identifier" -> {
                    val name = node.field("name") ?: return null
                    // For "ns::Foo::bar" the name is itself qualified, so the inner result ("bar",
                    // "Foo") is used, and the outer scope applies only when the inner one has
                    // none.
                    val inner = if (name.kind == "qualified_identifier") declaratorName(name) else null
                    // Template arguments and outer scopes are cut, so "a::Foo<T>" gives "Foo".
                    val scope = node.field("scope")?.let { tree.text(it).substringBefore('<').substringAfterLast("::") }
                    return if (inner != null) inner.first to (inner.second ?: scope) else tree.text(name) to scope
                }
                "template_function" -> current = node.field("name")
                else -> current = node.field("declarator") ?: node.children.firstOrNull { !it.isComment && it.kind != "parameter_list" && it.kind != "type_qualifier" }
            }
        }
        return null
    }

    /**
     * A function counts as a constructor when its node kind is one of the listed ones, when
     * language.constructors lists its name, or when it is named like its owner, as a Java or C++
     * constructor is.
     */
    private fun functionKind(fn: FunctionDecl, owner: String?, inType: Boolean): String = when {
        !inType -> "function"
        fn.node.kind in setOf(
            "constructor_declaration",
            "compact_constructor_declaration",
            "init_declaration",
            "secondary_constructor"
        ) -> "constructor"
        language.constructors.contains(fn.name) || fn.name == owner -> "constructor"
        else -> "method"
    }

    /**
     * Turns a parameter list into name/type pairs, at most 30 of them, with Python self/cls and
     * Rust self removed.
     */
    private fun parameters(fn: FunctionDecl): List<ParsedParameter> {
        val raw = when {
            // Swift parameters are direct children of the function node, not of a list node.
            language == Language.SWIFT -> fn.node.children.filter { it.kind == "parameter" }
            fn.params == null -> emptyList()
            // A lone identifier is the whole list, as in the JS `x => x`.
            fn.params.kind == "identifier" -> listOf(fn.params)
            else -> fn.params.children.filter { !it.isComment }
        }
        return raw.flatMap { parameter ->
            val names = if (parameter.kind in NAME_KINDS || parameter.kind == "variable_name") {
                listOf(tree.text(parameter))
            } else {
                val declared = declaredNames(parameter, tree)
                // When declaredNames finds nothing, the first name-like descendant is used,
                // skipping the parameter itself.
                declared.ifEmpty {
                    listOfNotNull(
                        parameter.walk().drop(1).firstOrNull { it.kind in NAME_KINDS || it.kind == "variable_name" }
                            ?.let(tree::text)
                    )
                }
            }
            // The type text loses a leading colon, so ": Int" becomes "Int"; it is empty when no
            // type node exists.
            val type = typeNode(parameter)?.let { tree.text(it).removePrefix(":").trim() }.orEmpty()
            // PHP names gain a missing "$", so "x" becomes "$x".
            names.map { ParsedParameter(if (language == Language.PHP && !it.startsWith("$")) "$$it" else it, type.take(120)) }
        }.filterNot {
            language == Language.PYTHON && it.name in setOf("self", "cls") ||
                language == Language.RUST && it.name == "self"
        }.take(30)
    }

    private fun typeNode(parameter: SyntaxNode): SyntaxNode? = parameter.field("type") ?: parameter.child(
        "user_type",
        "type_annotation",
        "nullable_type"
    ) ?: parameter.fields("name").firstOrNull { it.kind == "user_type" || it.kind == "type_annotation" || it.kind == "optional_type" }

    /**
     * Derives the callee name, the receiver text and the receiver node per call shape, and flags
     * constructions. It returns null when the name is absent or not an identifier (or not a Make
     * target).
     */
    private fun call(node: SyntaxNode): ParsedCall? {
        var constructor = false
        var callReceiver: SyntaxNode? = null
        val (name, receiver) = when {
            node.kind == "method_invocation" || node.kind == "member_call_expression" || node.kind == "nullsafe_member_call_expression" -> {
                callReceiver = node.field("object")
                node.field("name")?.let(tree::text) to callReceiver?.let(tree::text)
            }
            node.kind == "scoped_call_expression" -> node.field("name")?.let(tree::text) to node.field("scope")?.let(tree::text)
            node.kind == "object_creation_expression" || node.kind == "new_expression" -> {
                constructor = true
                (node.field("type") ?: node.field("constructor") ?: node.child("name", "qualified_name", "identifier", "type_identifier"))
                    ?.lastSegment() to null
            }
            node.kind == "instance_expression" -> {
                constructor = true
                node.walk().firstOrNull { it.kind == "type_identifier" }?.let(tree::text) to null
            }
            node.kind == "function_call" -> {
                val reference = node.field("name")
                callReceiver = reference?.field("table")
                (reference?.field("field") ?: reference?.field("method") ?: reference)?.let(tree::text) to
                    callReceiver?.let(tree::text)
            }
            node.kind == "command" -> node.field("name")?.let(tree::text) to null
            // Inside a Make rule, each prerequisite word counts as a call to that target.
            node.kind == "word" -> node.takeIf { it.parent?.kind == "prerequisites" }?.let(tree::text)?.let { it to null }
                ?: (null to null)
            node.kind == "message_expression" -> {
                callReceiver = node.field("receiver")
                (node.field("method") ?: node.children.firstOrNull { it.kind == "identifier" && it !== callReceiver })
                    ?.let(tree::text) to callReceiver?.let(tree::text)
            }
            // A Rust struct literal constructs its type, except `Self { .. }`, which names no
            // concrete type.
            node.kind == "struct_expression" -> {
                constructor = true
                node.field("name")?.lastSegment()?.takeUnless { it == "Self" } to null
            }
            // Only named Go types count, so slice and map literals yield no call.
            node.kind == "composite_literal" -> {
                constructor = true
                node.field("type")?.takeIf { it.kind == "type_identifier" || it.kind == "qualified_type" }?.lastSegment() to null
            }
            node.kind == "function_call_expression" -> node.field("function")?.callee() ?: (null to null)
            node.kind == "call" && language == Language.RUBY -> {
                val method = node.field("method")?.let(tree::text)
                val target = node.field("receiver")
                // `Foo.new` and `A::Foo.new` are recorded as constructing Foo, not as a call to
                // new.
                if (method == "new" && target != null && target.kind in setOf("constant", "scope_resolution")) {
                    constructor = true
                    target.lastSegment() to null
                } else {
                    callReceiver = target
                    method to target?.let(tree::text)
                }
            }
            else -> {
                val function = node.field("function") ?: node.firstNamed()
                // The receiver node is kept for constructedType and heldReceiver; callee supplies
                // the text pair.
                callReceiver = function?.calleeTarget()
                function?.callee() ?: (null to null)
            }
        }
        if (name == null || !IDENTIFIER.matches(name) && !(language == Language.MAKE && MAKE_TARGET.matches(name))) return null
        val argumentNode = node.field("arguments") ?: node.child("call_suffix", "value_arguments", "argument_list", "arguments")
        // Outer parentheses are stripped and whitespace collapsed, e.g. "( a,\n b )" becomes "a,
        // b". Kotlin's call suffix starts with the type arguments, which are no arguments.
        val typeArguments = argumentNode?.child("type_arguments")?.let(tree::text).orEmpty()
        // For the Kotlin call "foo<Int>(a, b)", the suffix "<Int>(a, b)" loses "<Int>" and then
        // its parentheses, giving "a, b".
        val arguments = argumentNode?.let(tree::text).orEmpty().removePrefix(typeArguments).trim().removePrefix("(").removeSuffix(")")
            .replace(Regex("\\s+"), " ").trim()
        val localReceiver = receiver?.let(::normalizeReceiver)
        // In these languages a bare capitalised call such as "User(name)" is taken as a
        // construction.
        if (
            !constructor &&
            localReceiver == null &&
            name.first().isUpperCase() &&
            language in setOf(Language.KOTLIN, Language.SWIFT, Language.PYTHON)
        ) {
            constructor = true
        }
        // A receiver that itself constructs a type, as in "Foo().bar()", gives "Foo"; otherwise a
        // local receiver other than "this" is looked up in hints.
        val hint = callReceiver?.constructedType()
            ?: localReceiver?.takeUnless { it == "this" }?.let(hints::get)
        val heldReceiver = !constructor && receiver != null && heldReceiver(node, callReceiver, receiver)
        // callerId is left empty here and set by the caller in visit.
        val call = ParsedCall("", name, localReceiver, hint, arguments.take(300), node.startLine, constructor, language.family, held = heldReceiver)
        val place = namePlace(node, argumentNode, name)
        return place?.let { call.copy(nameLine = it.first, nameColumn = it.second) } ?: call
    }

    /**
     * Holds when the receiver's first segment is a held name, or when the receiver starts from an
     * instance (a node of an instance kind, or the enclosing function's instance parameter) and
     * its second segment is held. For example, "s.store" in a Go method with receiver s counts
     * when "store" is held.
     */
    private fun heldReceiver(call: SyntaxNode, receiverNode: SyntaxNode?, receiver: String): Boolean {
        // Trailing "!" and "?" are trimmed, so "this!!.repo" yields "this" and "repo".
        val segments = receiver.trim().split(".", "->", "::", "?.").map { it.trim().trimEnd('!', '?') }.filter { it.isNotEmpty() }
        val first = segments.firstOrNull() ?: return false
        if (first in held) return true
        val owner = call.ancestors().firstOrNull { it.kind in language.functions }
        // Descends through first named children to reach the receiver's innermost leading node.
        val root = generateSequence(receiverNode) { current -> current.children.firstOrNull { it.isNamed } }
        val instance = root.any { it.kind in language.instances } ||
            owner?.let { language.instanceParameter(it, tree) } == first
        return instance && segments.getOrNull(1)?.let { it in held } == true
    }

    // Finds the last whole-word occurrence of the name before the arguments and returns its line and column.
    private fun namePlace(node: SyntaxNode, arguments: SyntaxNode?, name: String): Pair<Int, Int>? {
        val bytes = tree.bytes
        val needle = name.toByteArray(Charsets.UTF_8)
        val end = minOf(arguments?.startByte ?: node.endByte, bytes.size)
        // The scan goes backwards from just before the arguments, so in "foo.bar(x)" the name
        // "bar" is found before any earlier match.
        var at = end - needle.size
        // A match is rejected when a word byte touches either end, so "bar" is not found inside
        // "foobar".
        while (at >= node.startByte && (!matchesAt(bytes, at, needle) || wordByte(bytes, at - 1) || wordByte(bytes, at + needle.size))) at--
        if (at < node.startByte) return null
        var lineStart = at
        while (lineStart > 0 && bytes[lineStart - 1] != '\n'.code.toByte()) lineStart--
        val line = node.startLine + (node.startByte until lineStart).count { bytes[it] == '\n'.code.toByte() }
        // The column counts decoded characters, not bytes, from the line start to the match.
        return line to String(bytes, lineStart, at - lineStart, Charsets.UTF_8).length
    }

    private fun matchesAt(bytes: ByteArray, at: Int, needle: ByteArray): Boolean {
        if (at < 0 || at + needle.size > bytes.size) return false
        for (i in needle.indices) if (bytes[at + i] != needle[i]) return false
        return true
    }

    private fun wordByte(bytes: ByteArray, at: Int): Boolean {
        if (at < 0 || at >= bytes.size) return false
        val c = bytes[at].toInt() and 0xff
        // Bytes from 0x80 up count as word bytes, so a multibyte UTF-8 identifier is never split.
        return c >= 0x80 || c == '_'.code || c == '$'.code || c in '0'.code..'9'.code || c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code
    }

    /**
     * Returns the receiver node of a member-style callee, or null for any other callee kind.
     */
    private fun SyntaxNode.calleeTarget(): SyntaxNode? = when (kind) {
        "member_expression" -> field("object") ?: field("expression")
        "field_expression" -> field("argument") ?: field("value")
        "selector_expression" -> field("operand")
        "attribute" -> field("object") ?: field("expression")
        "member_access_expression" -> field("object") ?: field("expression")
        "navigation_expression" -> field("target") ?: firstNamed()
        else -> null
    }

    /**
     * Names the type a receiver expression creates, looking through parentheses; null when it
     * creates none.
     */
    private fun SyntaxNode.constructedType(): String? {
        if (kind == "new_expression" || kind == "object_creation_expression") {
            return (field("constructor") ?: field("type") ?: child("name", "qualified_name"))?.lastSegment()
        }
        return when (kind) {
            "parenthesized_expression" -> firstNamed()?.constructedType()
            "struct_expression" -> field("name")?.lastSegment()
            "call_expression", "call" -> {
                if (kind == "call_expression" && language == Language.RUST) {
                    val function = field("function")
                    // Only `Path::new(..)` counts in Rust, giving the last path segment, e.g.
                    // "Vec".
                    if (function?.kind == "scoped_identifier" && function.field("name")?.let(tree::text) == "new") {
                        function.field("path")?.lastSegment()
                    } else {
                        null
                    }
                } else if (kind == "call" && language == Language.RUBY) {
                    val receiver = field("receiver")
                    if (field("method")?.let(tree::text) == "new" && receiver?.kind == "constant")
                        tree.text(receiver) else null
                } else {
                    val function = field("function") ?: firstNamed()
                    // A capitalised bare callee counts as a construction only in Kotlin, Swift and
                    // Python, matching the rule in call.
                    function?.takeIf { it.kind in NAME_KINDS && tree.text(it).first().isUpperCase() }
                        ?.takeIf { language in setOf(Language.KOTLIN, Language.SWIFT, Language.PYTHON) }
                        ?.let(tree::text)
                }
            }
            else -> null
        }
    }

    /**
     * Returns the callee name and its receiver text; either may be null.
     */
    private fun SyntaxNode.callee(): Pair<String?, String?> = when (kind) {
        "member_expression" -> field("property")?.let(tree::text) to field("object")?.let(tree::text)
        "field_expression" -> field("field")?.let(tree::text) to (field("argument") ?: field("value"))?.let(tree::text)
        "selector_expression" -> field("field")?.let(tree::text) to field("operand")?.let(tree::text)
        "attribute" -> field("attribute")?.let(tree::text) to field("object")?.let(tree::text)
        "member_access_expression", "nullsafe_member_access_expression" -> field("name")?.let(tree::text) to
            (field("object") ?: field("expression"))?.let(tree::text)
        "navigation_expression" -> {
            val suffix = field("suffix") ?: child("navigation_suffix")
            // The last name inside the Kotlin navigation suffix is the member being called.
            val name = suffix?.walk()?.lastOrNull { it.kind in NAME_KINDS }?.let(tree::text)
            name to (field("target") ?: firstNamed())?.let(tree::text)
        }
        "scoped_identifier", "qualified_identifier", "scope_resolution" -> field("name")?.lastSegment() to
            (field("scope") ?: field("path"))?.let(tree::text)
        "generic_function", "generic_type", "template_function", "instantiation_expression", "parenthesized_expression" ->
            (field("function") ?: field("name") ?: firstNamed())?.callee() ?: (null to null)
        // A callee that is itself a call, as in `connect(a)(B)`, has no name: its last identifier is an argument.
        in language.calls -> null to null
        else -> (if (kind in NAME_KINDS) tree.text(this) else tree.text(this).let { text -> IDENTIFIER.findAll(text).lastOrNull()?.value }) to null
    }

    /**
     * Cuts template arguments and keeps the last path part, e.g. "std::vector<int>" gives "vector"
     * and "App\\Models\\User" gives "User".
     */
    private fun SyntaxNode.lastSegment(): String {
        val parts = tree.text(this).substringBefore('<').split("::", ".", "\\", "->")
        return parts.last().trim()
    }

    /**
     * A null owner lets visit use the enclosing owner. The body may lie outside node, as in the
     * Dart case.
     */
    class FunctionDecl(
        val node: SyntaxNode,
        val name: String,
        val owner: String?,
        val body: SyntaxNode?,
        val params: SyntaxNode?
    )
}
