// Stand-in for the tree-sitter-language-pack's Parser, Tree, Node and TreeCursor (see
// TreeSitterLanguagePack.kt): the members this library calls, over the io.github.bonede runtime.
package io.xberg.treesitterlanguagepack

import java.util.Optional
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSReader
import org.treesitter.TSTreeCursor

class Parser internal constructor(private val read: (String) -> Tree?, private val release: () -> Unit = {}) : AutoCloseable {
    fun parse(source: String): Optional<Tree> = Optional.ofNullable(read(source))

    override fun close() = release()

    internal companion object {
        fun of(language: TSLanguage): Parser {
            val parser = TSParser()
            check(parser.setLanguage(language)) { "The grammar's version is not supported by the tree-sitter runtime" }
            return Parser({ source ->
                // The UTF-8 bytes are handed over in pieces, so offsets stay in bytes and a NUL is kept.
                val bytes = source.toByteArray(Charsets.UTF_8)
                val reader = TSReader { buffer, offset, _ ->
                    val count = (bytes.size - offset).coerceIn(0, buffer.size)
                    System.arraycopy(bytes, offset, buffer, 0, count)
                    count
                }
                parser.parse(ByteArray(64 * 1024), null, reader, TSInputEncoding.TSInputEncodingUTF8)?.let { tree ->
                    Tree({ Node.of(tree.rootNode) }, { NativeCursor(TSTreeCursor(tree.rootNode)) }, tree::close)
                }
            }, parser::close)
        }
    }
}

class Tree internal constructor(
    private val root: () -> Node,
    private val cursor: () -> TreeCursor,
    private val release: () -> Unit = {},
) : AutoCloseable {
    fun rootNode(): Node = root()

    fun walk(): TreeCursor = cursor()

    override fun close() = release()
}

class Point internal constructor(private val row: Long, private val column: Long) {
    fun row(): Long = row

    fun column(): Long = column
}

class Node internal constructor(
    private val kind: String,
    private val named: Boolean,
    private val start: Point,
    private val end: Point,
    private val startByte: Long,
    private val endByte: Long,
    private val extra: Boolean = false,
    private val missing: Boolean = false,
    private val kindId: Int,
    private val error: Boolean = false,
) : AutoCloseable {
    fun kind(): String = kind

    fun isNamed(): Boolean = named

    fun startPosition(): Point = start

    fun endPosition(): Point = end

    fun startByte(): Long = startByte

    fun endByte(): Long = endByte

    fun isExtra(): Boolean = extra

    fun isMissing(): Boolean = missing

    fun kindId(): Int = kindId

    fun hasError(): Boolean = error

    override fun close() {}

    internal companion object {
        fun of(node: TSNode) = Node(
            node.type, node.isNamed,
            Point(node.startPoint.row.toLong(), node.startPoint.column.toLong()),
            Point(node.endPoint.row.toLong(), node.endPoint.column.toLong()),
            node.startByte.toLong(), node.endByte.toLong(),
            node.isExtra, node.isMissing, node.symbol, node.hasError(),
        )
    }
}

abstract class TreeCursor internal constructor() : AutoCloseable {
    abstract fun node(): Node

    abstract fun fieldName(): Optional<String>

    abstract fun gotoFirstChild(): Boolean

    abstract fun gotoNextSibling(): Boolean

    abstract fun gotoParent(): Boolean

    override fun close() {}
}

private class NativeCursor(private val cursor: TSTreeCursor) : TreeCursor() {
    override fun node() = Node.of(cursor.currentNode())

    override fun fieldName(): Optional<String> = Optional.ofNullable(cursor.currentFieldName())

    override fun gotoFirstChild() = cursor.gotoFirstChild()

    override fun gotoNextSibling() = cursor.gotoNextSibling()

    override fun gotoParent() = cursor.gotoParent()

    override fun close() = cursor.close()
}
