package com.altatix.sourceparser

/** What a usage site does to its receiver. */
enum class UsageKind(val id: String) {
    /**
     * Each id is the lowercase form of its constant name.
     */
    CALL("call"),
    NEW("new"),
    IMPORT("import"),
    TYPE("type"),
    WRITE("write"),
    DECLARATION("declaration"),
    REFERENCE("reference"),
}
