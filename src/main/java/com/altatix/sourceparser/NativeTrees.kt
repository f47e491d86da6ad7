package com.altatix.sourceparser

import io.xberg.treesitterlanguagepack.TreeSitterLanguagePack

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemoryLayout
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.foreign.ValueLayout.ADDRESS
import java.lang.foreign.ValueLayout.JAVA_INT
import java.lang.foreign.ValueLayout.JAVA_LONG
import java.lang.foreign.ValueLayout.JAVA_SHORT
import java.lang.invoke.MethodHandle
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Walks Tree-sitter trees through the tree-sitter-language-pack's native library, bound here
 * directly with the foreign function API instead of through the pack's own classes.
 *
 * Parses run on lanes. The first lane uses the pack's loaded library; later lanes try to load
 * their own copy of the library file, and share the pack's library when that fails.
 */
internal object NativeTrees {

    private val own: SymbolLookup? = try {
        library().also { Calls(it) } // bind at discovery so a missing symbol falls back too
    } catch (failure: Throwable) {
        System.err.println(
            "Parsing with the language pack's classes: its library could not be called directly " +
                "(${failure::class.simpleName}: ${failure.message})",
        )
        null
    }

    /**
     * Whether the pack's library was reached and bound. When it was not, [parse] throws.
     */
    val available: Boolean get() = own != null

    /**
     * A failed cast here is caught together with binding failures, and the pack's classes are used
     * instead.
     */
    private fun library(): SymbolLookup = nativeLib("LIB") as SymbolLookup

    // Reads a private static field of the pack's NativeLib; the pack is touched first through cacheDir().
    private fun nativeLib(field: String): Any? {
        TreeSitterLanguagePack.cacheDir()
        return Class.forName("io.xberg.treesitterlanguagepack.NativeLib")
            .getDeclaredField(field)
            .apply { isAccessible = true }
            .get(null)
    }

    private fun lane(n: Int): Lane {
        val lib = checkNotNull(own)
        if (n == 0) return Lane(Calls(lib))
        return try {
            val dir = nativeLib("cachedExtractDir") as Path?
                ?: error("the pack's library was not extracted to a folder")
            val original = dir.resolve(System.mapLibraryName("ts_pack_core_ffi"))
            // Prefer a kept copy of the library; fall back to a temporary one.
            val loaded = try {
                SymbolLookup.libraryLookup(kept(original, n), Arena.global())
            } catch (rejected: Exception) {
                passing(original, n)
            }
            // dlopen hands back the library it already has for a path it has seen, so
            // without this a lane could end up sharing another one's library.
            if (loaded.find(PROBE).get().address() == lib.find(PROBE).get().address()) {
                error("the copy was not loaded apart")
            }
            Lane(Calls(loaded))
        } catch (failure: Exception) {
            System.err.println(
                "Parse lane $n shares the language pack's library: " +
                    "${failure::class.simpleName}: ${failure.message}",
            )
            Lane(Calls(lib))
        }
    }

    // A per-lane copy of the library kept in a "lanes" folder beside the pack's cache.
    private fun kept(original: Path, n: Int): Path {
        val dir = Files.createDirectories(Path.of(TreeSitterLanguagePack.cacheDir()).resolveSibling("lanes"))
        // Each lane gets its own path, so the dynamic loader treats each copy as a separate
        // library.
        val file = dir.resolve("lane-$n-${original.fileName}")
        // A kept copy with the same bytes as the original is reused.
        if (Files.isRegularFile(file) && Files.mismatch(original, file) == -1L) return file

        // The copy is written under a temporary name in the same folder and then moved atomically
        // into place. A concurrent load never sees a half-written library.
        val part = Files.createTempFile(dir, file.fileName.toString(), ".part")
        try {
            Files.copy(original, part, StandardCopyOption.REPLACE_EXISTING)
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(part) // only still here when the move did not go through
        }
        return file
    }

    // A one-off copy in the temp folder, deleted again once it has been loaded or has failed to load.
    private fun passing(original: Path, n: Int): SymbolLookup {
        // The unique temp name gives this copy a path the loader has not seen.
        val copy = Files.createTempFile("wtfcode-parse-lane-$n-", "-${original.fileName}")
        Files.copy(original, copy, StandardCopyOption.REPLACE_EXISTING)
        val lookup = try {
            SymbolLookup.libraryLookup(copy, Arena.global())
        } catch (failure: Throwable) {
            runCatching { Files.delete(copy) }
            throw failure
        }
        // A failed delete is ignored so that the already loaded library is still used.
        runCatching { Files.delete(copy) }
        return lookup
    }

    fun parse(grammar: String, source: String, concrete: Boolean = false): SyntaxTree {
        // Parsing stops here, before a permit is taken, when the library was not bound.
        if (own == null) error("The language pack's library cannot be called directly")
        turns.acquire()
        // A lane goes back to idle before its permit is released. A new lane is therefore made
        // only while every existing lane is in use, so no more than PARALLELISM lanes are ever
        // made. Lane 0 is always the pack's own library.
        val picked = idle.poll() ?: lane(made.getAndIncrement())
        try {
            return parse(picked, grammar, source, concrete)
        } finally {
            idle.offer(picked)
            turns.release()
        }
    }

    private fun parse(lane: Lane, grammar: String, source: String, concrete: Boolean): SyntaxTree {
        val calls = lane.calls
        val bytes = source.toByteArray(Charsets.UTF_8)
        // A plain HashMap is enough because a lane serves one parse at a time.
        val parser = lane.parsers.getOrPut(grammar) {
            val new = Arena.ofConfined().use { arena ->
                calls.getParser.invokeExact(arena.allocateFrom(grammar)) as Long
            }
            check(new != 0L) { "No Tree-sitter grammar for $grammar" }
            new
        }
        val tree = Arena.ofConfined().use { arena ->
            val buffer = arena.allocate(bytes.size.coerceAtLeast(1).toLong())
            MemorySegment.copy(bytes, 0, buffer, ValueLayout.JAVA_BYTE, 0, bytes.size)
            calls.parseBytes.invokeExact(parser, buffer, bytes.size.toLong()) as Long
        }
        check(tree != 0L) { "Tree-sitter returned no tree for $grammar" }
        try {
            return walk(calls, grammar, tree, bytes, concrete)
        } finally {
            // The walk copies everything it needs into SyntaxNode values, so the tree can be freed
            // afterwards.
            calls.treeFree.invokeExact(tree)
        }
    }

    private fun walk(calls: Calls, grammar: String, tree: Long, bytes: ByteArray, concrete: Boolean): SyntaxTree {
        val lines = Lines(bytes)
        // The id-to-name table is per grammar and shared by all lanes and threads. This is why it
        // is concurrent.
        val names = kinds.computeIfAbsent(grammar) { ConcurrentHashMap() }
        val top = calls.treeRoot.invokeExact(tree) as Long
        val hasError = try {
            (calls.nodeHasError.invokeExact(top) as Int) != 0
        } finally {
            // The root handle from the tree is only needed for the error flag. The walk reads the
            // root again through the cursor.
            calls.nodeFree.invokeExact(top)
        }
        val cursor = calls.treeWalk.invokeExact(tree) as Long
        try {
        val rootHandle = calls.cursorNode.invokeExact(cursor) as Long
        val root = try {
            syntaxNode(calls, names, lines, concrete, rootHandle, null, true)
        } finally {
            calls.nodeFree.invokeExact(rootHandle)
        }
        val stack = ArrayList<SyntaxNode?>()
        stack.add(root)
        // Preorder walk. For a root with leaf children A and B the stack goes [root], [root, A],
        // [root, B], [root]; then goto_parent fails at the root and the tree is returned.
        while (true) {
            // The stack follows the cursor's depth. A null entry stands for a node left out;
            // its children attach to the nearest kept ancestor instead.
            if (calls.gotoFirstChild.invokeExact(cursor) as Int != 0) {
                stack.add(visit(calls, cursor, concrete, names, lines, stack))
                continue
            }
            while (calls.gotoNextSibling.invokeExact(cursor) as Int == 0) {
                if (calls.gotoParent.invokeExact(cursor) as Int == 0) {
                    return SyntaxTree(root, bytes, hasError)
                }
                stack.removeAt(stack.lastIndex)
            }
            // The finished node is popped before its sibling is visited, so parentOf finds the
            // shared parent and not the previous sibling.
            stack.removeAt(stack.lastIndex)
            stack.add(visit(calls, cursor, concrete, names, lines, stack))
        }
        } finally {
            calls.cursorFree.invokeExact(cursor)
        }
    }

    private fun visit(
        calls: Calls,
        cursor: Long,
        concrete: Boolean,
        names: ConcurrentHashMap<Int, String>,
        lines: Lines,
        stack: ArrayList<SyntaxNode?>,
    ): SyntaxNode? {
        val handle = calls.cursorNode.invokeExact(cursor) as Long
        try {
            val isNamed = calls.nodeIsNamed.invokeExact(handle) as Int != 0
            if (!isNamed && !concrete) return null
            return syntaxNode(
                calls,
                names,
                lines,
                concrete,
                handle,
                (calls.cursorFieldName.invokeExact(cursor) as MemorySegment).text(calls),
                isNamed,
            ).also { stack.parentOf().add(it) }
        } finally {
            calls.nodeFree.invokeExact(handle)
        }
    }

    private fun MemorySegment.text(calls: Calls, free: Boolean = true): String? {
        if (address() == 0L) return null
        try {
            // The returned pointer has zero length. Widening it lets getString read up to the
            // terminating NUL.
            return reinterpret(Long.MAX_VALUE).getString(0)
        } finally {
            if (free) calls.freeString.invokeExact(this)
        }
    }

    private fun syntaxNode(
        calls: Calls,
        names: ConcurrentHashMap<Int, String>,
        lines: Lines,
        concrete: Boolean,
        handle: Long,
        field: String?,
        isNamed: Boolean,
    ): SyntaxNode {
        // Kind ids are unsigned 16-bit values. Masking turns a negative short, such as -1, into
        // 65535.
        val id = (calls.nodeKindId.invokeExact(handle) as Short).toInt() and 0xFFFF
        val kind = names.getOrPut(id) {
            (calls.nodeKind.invokeExact(handle) as MemorySegment).text(calls, free = false).orEmpty()
        }
        // These are offsets into the UTF-8 bytes, not indices into the String's chars.
        val start = (calls.nodeStartByte.invokeExact(handle) as Long).toInt()
        val end = (calls.nodeEndByte.invokeExact(handle) as Long).toInt()
        val startRow = lines.row(start)
        val endRow = lines.row(end)
        // This is the 1-based line holding the end byte.
        val exclusive = endRow + 1
        // An end at the very start of a line belongs to the line before it,
        // unless the node starts on that same line.
        val displayEndRow = if (end == lines.start(endRow) && exclusive > startRow + 1) exclusive - 1 else exclusive
        return SyntaxNode(
            kind = kind,
            field = field,
            startByte = start,
            endByte = end,
            startLine = startRow + 1,
            endLine = displayEndRow,
            isNamed = isNamed,
            isExtra = concrete && calls.nodeIsExtra.invokeExact(handle) as Int != 0,
            isMissing = concrete && calls.nodeIsMissing.invokeExact(handle) as Int != 0,
            kindId = id,
        )
    }

    /**
     * The root entry is never null, so a kept ancestor is always found.
     */
    private fun ArrayList<SyntaxNode?>.parentOf(): SyntaxNode =
        asReversed().firstNotNullOf { it }

    /** The library functions a parse calls, bound once per library. */
    private class Calls(lib: SymbolLookup) {
        private val linker = Linker.nativeLinker()
        private val handle = JAVA_LONG

        // All but the two parser calls are linked as critical.
        val getParser = "ts_pack_get_parser".call(lib, false, handle, ADDRESS)
        val parseBytes = "ts_pack_parser_parse_bytes".call(lib, false, handle, handle, ADDRESS, JAVA_LONG)
        val treeFree = "ts_pack_tree_free".call(lib, true, null, handle)
        val treeRoot = "ts_pack_tree_root_node".call(lib, true, handle, handle)
        val treeWalk = "ts_pack_tree_walk".call(lib, true, handle, handle)
        val cursorFree = "ts_pack_tree_cursor_free".call(lib, true, null, handle)
        val cursorNode = "ts_pack_tree_cursor_node".call(lib, true, handle, handle)
        val cursorFieldName = "ts_pack_tree_cursor_field_name".call(lib, true, ADDRESS, handle)
        val gotoFirstChild = "ts_pack_tree_cursor_goto_first_child".call(lib, true, JAVA_INT, handle)
        val gotoNextSibling = "ts_pack_tree_cursor_goto_next_sibling".call(lib, true, JAVA_INT, handle)
        val gotoParent = "ts_pack_tree_cursor_goto_parent".call(lib, true, JAVA_INT, handle)
        val nodeFree = "ts_pack_node_free".call(lib, true, null, handle)
        val nodeKindId = "ts_pack_node_kind_id".call(lib, true, JAVA_SHORT, handle)
        val nodeKind = "ts_pack_node_kind".call(lib, true, ADDRESS, handle)
        val nodeStartByte = "ts_pack_node_start_byte".call(lib, true, JAVA_LONG, handle)
        val nodeEndByte = "ts_pack_node_end_byte".call(lib, true, JAVA_LONG, handle)
        val nodeIsNamed = "ts_pack_node_is_named".call(lib, true, JAVA_INT, handle)
        val nodeIsExtra = "ts_pack_node_is_extra".call(lib, true, JAVA_INT, handle)
        val nodeIsMissing = "ts_pack_node_is_missing".call(lib, true, JAVA_INT, handle)
        val nodeHasError = "ts_pack_node_has_error".call(lib, true, JAVA_INT, handle)
        val freeString = "ts_pack_free_string".call(lib, true, null, ADDRESS)

        // A null result makes a void function.
        private fun String.call(
            lib: SymbolLookup,
            critical: Boolean,
            result: MemoryLayout?,
            vararg args: MemoryLayout,
        ): MethodHandle {
            val signature =
                if (result == null) FunctionDescriptor.ofVoid(*args) else FunctionDescriptor.of(result, *args)
            val symbol = lib.find(this)
                .orElseThrow { IllegalStateException("${this@call} is not in the language pack's library") }
            return if (critical) {
                // With critical(false), no Java heap segment may be passed. Every argument here is
                // a native address or a handle held in a long.
                linker.downcallHandle(symbol, signature, Linker.Option.critical(false))
            } else {
                linker.downcallHandle(symbol, signature)
            }
        }
    }

    // One library binding and its parsers, used by one parse at a time.
    private class Lane(val calls: Calls) {
        val parsers = HashMap<String, Long>() // grammar key -> pack parser handle
    }

    private val turns = Semaphore(ParseLimit.PARALLELISM)
    private val idle = ConcurrentLinkedQueue<Lane>()
    private val made = AtomicInteger()
    private val kinds = ConcurrentHashMap<String, ConcurrentHashMap<Int, String>>()

    // The one symbol the lanes are told apart by.
    private const val PROBE = "ts_pack_node_free"

    /**
     * Byte offset to line, both 0-based, over one file's lines.
     */
    private class Lines(bytes: ByteArray) {
        private val starts: IntArray

        init {
            // Every newline starts one more line. For "a\nb" the starts are [0, 2], and row(2) is
            // 1.
            var n = 1
            for (b in bytes) if (b == NEWLINE) n++
            val out = IntArray(n)
            var k = 1
            for (i in bytes.indices) if (bytes[i] == NEWLINE) out[k++] = i + 1
            starts = out
        }

        fun start(row: Int): Int = starts[row]

        // The greatest row whose line starts at or before `i`.
        fun row(i: Int): Int {
            var lo = 0
            var hi = starts.size - 1
            while (lo < hi) {
                // Rounding mid up makes `lo = mid` always move forward, so the loop ends.
                val mid = (lo + hi + 1) ushr 1
                if (starts[mid] <= i) lo = mid else hi = mid - 1
            }
            return lo
        }

        companion object {
            private const val NEWLINE: Byte = 10
        }
    }
}
