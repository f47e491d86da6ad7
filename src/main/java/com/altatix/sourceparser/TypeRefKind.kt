/*
 * Constant strings name the context a type reference sits in, and ALL gathers the eleven of them
 * for iteration.
 */
package com.altatix.sourceparser

/**
 * Type-reference kinds — what a type is referenced inside.
 */
object TypeRefKind {
    const val IMPORT = "import"
    const val SUPERTYPE = "supertype"
    const val PARAMETER = "parameter"
    const val PROPERTY = "property"
    const val RETURN = "return"
    const val GENERIC = "generic"
    const val ANNOTATION = "annotation"
    const val VARIABLE = "variable"
    const val CONSTRUCT = "construct"
    const val ACCESS = "access"
    const val OTHER = "other"

    /**
     * Lists every constant above in declaration order; a new constant must be added here too, or
     * anything iterating ALL will skip it.
     */
    val ALL: List<String> = listOf(
        IMPORT, SUPERTYPE, PARAMETER, PROPERTY, RETURN, GENERIC,
        ANNOTATION, VARIABLE, CONSTRUCT, ACCESS, OTHER,
    )
}
