package com.altatix.sourceparser

/**
 * Splits a function's body into blocks: one per statement-level operation a
 * non-programmer can follow, starting with an entry block for the function
 * itself. Names come only from the parse tree. Keeps at most [MAX_BLOCKS]
 * blocks and walks at most [MAX_DEPTH] levels deep.
 */
internal class StatementBlocks(
    private val language: Language,
    private val tree: SyntaxTree,
) {
    fun of(function: SyntaxNode, body: SyntaxNode?, name: String): List<ParsedBlock> {
        val blocks = mutableListOf<ParsedBlock>()
        blocks += ParsedBlock(
            line = function.startLine,
            endLine = function.startLine,
            kind = "entry",
            syntax = function.kind,
            title = "Enter $name",
            text = tree.firstLine(function),
        )
        if (body != null) {
            if (body.kind in CONTAINERS) {
                collect(body, blocks, depth = 0)
            } else { // expression-bodied function: the body is one statement
                // The body is emitted and then searched, so lambdas inside a one-expression body
                // still yield blocks.
                emit(body, blocks)
                descend(body, blocks, depth = 0)
            }
        }
        // distinctBy keeps the first block seen for a line, so the entry block wins over a
        // statement on the function's first line, and an outer statement wins over a nested one
        // that starts on its line. Sorting comes before take, so the cap keeps the earliest 150
        // lines.
        return blocks
            // The body can end past the function node, as a Dart signature's sibling body does.
            .filter { it.line in function.startLine..maxOf(function.endLine, body?.endLine ?: 0) }
            .distinctBy { it.line }
            .sortedBy { it.line }
            .take(MAX_BLOCKS)
    }

    /** Walk a statement container: emit each child statement, descend into
     *  nested containers so deeper statements surface too. */
    private fun collect(container: SyntaxNode, out: MutableList<ParsedBlock>, depth: Int) {
        // Depth rises at every syntax level walked, not only at containers, so MAX_DEPTH bounds
        // tree levels rather than statement nesting.
        if (depth > MAX_DEPTH) return
        for (child in container.children) {
            if (child.isComment) continue
            when {
                child.kind in CONTAINERS -> collect(child, out, depth + 1)
                else -> {
                    emit(child, out)
                    descend(child, out, depth + 1)
                }
            }
        }
    }

    /** Inside an operation (a call's argument lambda) keep looking for nested
     *  statement containers and collect their statements. */
    private fun descend(node: SyntaxNode, out: MutableList<ParsedBlock>, depth: Int) {
        if (depth > MAX_DEPTH) return
        for (child in node.children) {
            val kind = child.kind
            // Kinds in language.types are skipped entirely, so statements inside nested
            // declarations never surface here.
            if (kind in language.types) continue // nested declarations explain themselves
            if (kind in CONTAINERS) collect(child, out, depth + 1) else descend(child, out, depth + 1)
        }
    }

    private fun emit(node: SyntaxNode, out: MutableList<ParsedBlock>) {
        val stmt = unwrap(node)
        val (category, title) = classify(stmt)
        // Lines come from the original node, not the unwrapped one, so a wrapped statement keeps
        // the wrapper's span.
        out += ParsedBlock(
            line = node.startLine,
            endLine = node.endLine,
            kind = category,
            syntax = stmt.kind,
            title = title.take(60),
            text = tree.firstLine(node),
        )
    }

    /** `… ;` statement wrappers unwrap only when they hold a single statement.
     *  Statement-level call wrappers (`await foo()`, `try foo()`, `defer …`)
     *  represent their call. */
    private fun unwrap(node: SyntaxNode): SyntaxNode {
        // A wrapper with several children is kept whole, since no single statement represents it.
        val inner =
            if (node.kind in WRAPPERS && node.children.size == 1) node.children.first() else node
        // A call wrapper is replaced by its call only when that call has a name;
        // otherwise the wrapper is kept so its kind still classifies.
        if (inner.kind in CALL_WRAPPERS) {
            val call = inner.firstNamed()
            if (call != null && callName(call) != null) return call
        }
        return inner
    }

    /** (category, title) for one statement. Unknown shapes fall back to the
     *  node's value text, then a flat phrase - never a raw grammar word
     *  (`switch_expression`). */
    private fun classify(node: SyntaxNode): Pair<String, String> {
        val kind = node.kind
        // The leading whitespace is trimmed so the startsWith checks below see the keyword first.
        val text = tree.text(node).trimStart()
        // Kinds are matched as whole words, so "for_in_statement" gives {for, in, statement} and a
        // kind such as "double_literal" never matches the loop word "do".
        val words = kind.split("_").toSet()
        val call = callName(node)
        return when {
            // && binds tighter than ||, so this reads as THROWS, or a jump whose text starts with
            // "throw".
            kind in THROWS || kind in JUMPS && text.startsWith("throw") -> "throw" to throwTitle(node)
            // Ruby has no throw statement: raise/fail are calls.
            language == Language.RUBY && kind == "call" && call in setOf("raise", "fail") ->
                "throw" to throwTitle(node)
            kind == "macro_invocation" &&
                (text.startsWith("panic!") || text.startsWith("unreachable!") || text.startsWith("todo!")) ->
                "throw" to "Panic"
            // The same precedence applies here: a jump counts as a return only when its text
            // starts with "return".
            kind == "return_statement" || kind == "return" || kind == "return_expression" ||
                kind in JUMPS && text.startsWith("return") -> "return" to returnTitle(text)
            // Order matters. Branch words are checked before loop and assign words, so a kind
            // carrying both is titled as a branch.
            words.any { it in BRANCH_WORDS } -> "branch" to branchTitle(node, words)
            words.any { it in LOOP_WORDS } -> "loop" to loopTitle(node)
            call != null && call in LOOP_CALLS -> "loop" to "Loop with $call"
            words.any { it in ASSIGN_WORDS } -> "assign" to assignTitle(node)
            // callName is null for every kind that is not a call, so only real calls reach this
            // arm.
            call != null -> "call" to "Call $call()"
            // No call to name: describe the statement plainly. A value-style
            // statement reads as what it computes; anything else as a bare
            // step. Never the raw grammar word.
            kind.endsWith("expression") || VALUE_WORDS.any { kind.contains(it) } ->
                "statement" to (shortText(node, 28)?.let { "Evaluate to $it" } ?: "Evaluate to a value")
            else -> "statement" to "Run this statement"
        }
    }

    /** The callee name behind a call expression, receivers and arguments
     *  stripped at this node only - never an inner call's name. */
    private fun callName(node: SyntaxNode): String? {
        if (node.kind !in language.calls &&
            node.kind !in setOf("call_expression", "call", "method_invocation")
        ) return null
        val target = when (node.kind) {
            "method_invocation", "member_call_expression", "nullsafe_member_call_expression", "scoped_call_expression" ->
                node.field("name")
            // Objective-C's `[receiver method:arg]` names its method in a field of its own.
            "message_expression" -> node.field("method")
            // Ruby's `.method` is an identifier; `::helper` a constant.
            "call" -> if (language == Language.RUBY) node.field("method")
                else node.field("function") ?: node.firstNamed()
            "object_creation_expression", "new_expression" ->
                node.field("type") ?: node.field("constructor") ?: node.firstNamed()
            else -> node.field("function") ?: node.firstNamed()
        } ?: return null
        // The final identifier segment of the callee, with only a trailing argument list dropped:
        // Kotlin's `run(1) { … }` holds `run(1)` as its callee, while `listOf(1, 2).forEach` gives
        // forEach, never the inner call's name.
        return IDENTIFIER_TAIL.find(tree.text(target).replace(TRAILING_ARGUMENTS, ""))?.value
    }

    /** A short, flat source excerpt for a title, or null when it is empty or
     *  longer than [max]. */
    private fun shortText(node: SyntaxNode?, max: Int = 32): String? {
        val raw = node?.let(tree::text) ?: return null
        // For example, "  (x >\n 0) " becomes "x > 0". Parentheses are removed only when both ends
        // have one.
        return raw.replace(Regex("\\s+"), " ").trim().removeSurrounding("(", ")").trim()
            .takeIf { it.isNotEmpty() && it.length <= max }
    }

    /** The condition of an if/while/guard, read from named fields - Swift nests
     *  its condition arrangements and may name several; Rust's parenless `if`
     *  keeps the words after the keyword. */
    private fun condition(node: SyntaxNode): String? {
        val parts = node.fields("condition")
        val joined = parts.joinToString(" ") { tree.text(it) }.trim()
        // A single condition field is trusted unless it is just a binding keyword. Several fields,
        // or none, fall back to the text after the first word of the first line.
        if (joined.isNotEmpty() && joined !in setOf("let", "var", "case") && parts.size <= 1) {
            return shortText(parts.firstOrNull(), max = 36)
        }
        val text = tree.firstLine(node, max = 120).removeSuffix("{").trim()
        // The text "if x > 0 {" gives "x > 0". With no space, the default "" makes this null.
        return text.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() && it.length <= 36 }
    }

    private fun branchTitle(node: SyntaxNode, words: Set<String>): String = when {
        "else" in words -> "Otherwise"
        "guard" in words -> condition(node)?.let { "Guard $it" } ?: "Guard a condition"
        // Case words are checked before switch words, so "switch_case" reads "Match a case", not
        // "Match on …".
        words.any { it in setOf("case", "entry", "condition", "pattern") } -> "Match a case"
        words.any { it in setOf("switch", "when", "match", "select") } ->
            shortText(node.field("value") ?: node.field("condition") ?: node.field("subject"))
                ?.let { "Match on $it" } ?: "Match a value"
        else -> condition(node)?.let { "Check $it" } ?: "Check a condition"
    }

    private fun loopTitle(node: SyntaxNode): String {
        // The unnamed-child fallback is used only for foreach_statement or Kotlin's for_statement.
        // Otherwise the loop falls through to its condition.
        val over = node.field("right") ?: node.field("value") ?: node.field("collection")
            ?: node.field("iterable")
            // for-in statements nest the iterable unnamed: it is the candidate
            // child before the loop body and declaration pieces.
            ?: node.children.firstOrNull {
                it.kind !in setOf("variable_declaration", "multi_variable_declaration", "pattern")
                    && !it.isComment && it.kind !in CONTAINERS && it.field != "body"
            }?.takeIf { node.kind == "foreach_statement" || language == Language.KOTLIN && node.kind == "for_statement" }
        // This is the condition of a C-style for loop held in a for_clause.
        val whileCond = node.field("condition") ?: node.child("for_clause")?.field("condition")
        return shortText(over)?.let { "Loop over $it" }
            ?: shortText(whileCond)?.let { "Loop while $it" }
            ?: "Repeat a loop"
    }

    private fun returnTitle(text: String): String {
        // For example, "return  a + b;" gives "Return a + b". Values over 32 characters become the
        // generic title.
        val value = text.removePrefix("return").trim().removeSuffix(";")
            .replace(Regex("\\s+"), " ")
        return when {
            value.isEmpty() -> "Return"
            value.length <= 32 -> "Return $value"
            else -> "Return a value"
        }
    }

    private fun throwTitle(node: SyntaxNode): String {
        // Skipping the first walked node keeps a Ruby raise, itself a call, from titling as "Throw
        // raise".
        val built = node.walk().drop(1).firstOrNull {
            it.kind in setOf("new_expression", "object_creation_expression", "call_expression",
                "call", "constant")
        }
        val how =
            built?.let { if (it.kind == "constant") tree.text(it) else callName(it) }
        return how?.let { "Throw $it" } ?: "Throw an error"
    }

    private fun assignTitle(node: SyntaxNode): String {
        // Fall back to the first named child when the node itself declares nothing.
        val name = declaredNames(node, tree).firstOrNull()
            ?: declaredNames(node.firstNamed() ?: node, tree).firstOrNull()
        // Lua/C/Rust declarations wrap the declarator one level down.
        val value =
            node.field("value") ?: node.field("right")
                ?: node.children.firstOrNull { it.kind in setOf("variable_declarator", "init_declarator") }
                    ?.let { it.field("value") ?: it.field("right") }
                // chained assignment `x = y = 0` nests the rhs as the last child
                ?: node.children.lastOrNull()
        // The source is named only when the assigned value is itself a call. Literals and
        // expressions give a plain "Set name".
        val source = value?.let { v ->
            when (v.kind) {
                in language.calls, "call_expression", "call" -> callName(v)
                else -> null
            }
        }
        return when {
            name != null && source != null -> "Set $name from $source()"
            name != null -> "Set $name"
            else -> "Update a value"
        }
    }

    private companion object {
        /** Upper bound on blocks per function and on nesting depth walked. */
        const val MAX_BLOCKS = 150
        const val MAX_DEPTH = 40

        /** Statement containers big enough to find code in, plus else-bodies that
         *  hang directly off the if node (one level deeper, bounded by MAX_DEPTH). */
        val CONTAINERS = setOf(
            "block", "statement_block", "compound_statement", "statements", "statement_list",
            // function bodies that kept this kind name
            "body_statement", "function_body", "control_structure_body", "constructor_body",
            "do_block",
            // parenless conditional arms (Ruby): if/while/case bodies that kept `then(s)`
            "then", "else",
            "else_clause", "elif_clause", "switch_body", "switch_block",
            "switch_block_statement_group", "switch_section", "switch_rule", "when_entry",
            "case_clause", "switch_case", "expression_case", "default_case", "type_case",
            "communication_case",
            "catch_clause", "finally_clause", "lambda_literal", "match_block",
            // Ruby arms and blocks
            "case_statement_body", "colon_block",
            "ensure", "rescue", "when", "begin_block", "end_block",
            // enum bodies: a declared case's members are steps in their own right
            "enum_body_declarations",
        )

        /** Statement wrappers unwrapped only when they hold one statement. */
        val WRAPPERS = setOf("expression_statement", "jump_expression_statement")

        /** Wrappers around a call: the call is the operation behind them. */
        val CALL_WRAPPERS =
            setOf("await_expression", "try_expression", "defer_statement", "go_statement")

        val JUMPS = setOf("jump_expression", "control_transfer_statement")
        val THROWS = setOf("throw_statement", "throw_expression", "raise_statement")

        val BRANCH_WORDS = setOf(
            "if", "elif", "else", "switch", "when", "match", "guard", "case", "unless",
            "conditional", "ternary", "select",
        )
        val LOOP_WORDS =
            setOf("for", "foreach", "while", "do", "loop", "repeat", "until")
        val LOOP_CALLS = setOf(
            "forEach", "forEachIndexed", "map", "mapNotNull", "flatMap", "filter", "onEach",
            "each", "each_with_index", "each_pair", "times", "upto", "downto", "reduce", "fold",
        )
        /**
         * Unlike the other word sets, these match as substrings of the kind, so "string_literal"
         * and "nil" both qualify.
         */
        val VALUE_WORDS = listOf(
            "literal", "identifier", "string", "constant", "number", "integer", "float",
            "null", "nil", "true", "false",
        )
        val ASSIGN_WORDS =
            setOf("assignment", "declaration", "declarator", "short", "lexical", "augmented", "update", "inc", "dec")

        /** The final identifier segment of a callee, e.g. `fetchUser` out of
         *  `service.fetchUser`. */
        val IDENTIFIER_TAIL = Regex("[A-Za-z_\$][A-Za-z0-9_\$]*(?=[^A-Za-z0-9_\$]*\$)")

        /** A callee's own argument list at its end, as Kotlin's `run(1)` of `run(1) { … }`. */
        val TRAILING_ARGUMENTS = Regex("\\([^()]*\\)\\s*\$")
    }
}
