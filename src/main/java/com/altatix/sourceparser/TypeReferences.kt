package com.altatix.sourceparser

internal class TypeReferences(private val language: Language, private val tree: SyntaxTree) {
    var pkg: String? = null
        private set

    fun collect(): List<ParsedTypeRef> = emptyList()
}
