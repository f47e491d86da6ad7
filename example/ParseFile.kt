/*
 * A command-line example that reads the file named by its one argument and picks a language from
 * the file name, with the text supplied lazily. It then parses the file with SourceParser and
 * prints the language, the line count, the symbols, the calls and the type references.
 */
package com.altatix.sourceparser.example

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import java.io.File

/** Parses the file at args[0] and prints its symbols, calls and type references. */
fun main(args: Array<String>) {
    val file = File(args.firstOrNull() ?: error("usage: ParseFile <path>"))
    val source = file.readText()
    val language = Language.forFile(file.name) { source } ?: error("No language for ${file.name}")
    val parsed = SourceParser.parse(file.path, language, source)
    println("${file.path}: ${language.label}, ${parsed.lines} lines${if (parsed.hasError) ", with syntax errors" else ""}")
    println("Symbols:")
    for (s in parsed.symbols) {
        println("  ${s.kind} ${s.qualified} (lines ${s.startLine}-${s.endLine}) ${s.signature}")
    }
    println("Calls:")
    // Indexes symbols by id so that each call's callerId prints as its caller's qualified name; an
    // id with no symbol prints null.
    val callers = parsed.symbols.associateBy { it.id }
    for (c in parsed.calls) {
        // Dots the receiver onto the name, dropping a null receiver: receiver list and name add
        // print list.add.
        val target = listOfNotNull(c.receiver, c.name).joinToString(".")
        val type = c.receiverType?.let { " on $it" }.orEmpty()
        println("  line ${c.nameLine}: ${callers[c.callerId]?.qualified} -> $target(${c.arguments})$type${if (c.constructs) " [new]" else ""}")
    }
    println("Type references:")
    for (r in parsed.typeRefs + parsed.ownTypeRefs) println("  line ${r.line}: ${r.kind} ${r.name}")
}
