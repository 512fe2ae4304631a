/*
 * Turns source text into a tree of SyntaxNode records that outlives the native parse. Each call
 * builds its own parser, feeds it the text as UTF-8 bytes, then copies the native tree node by
 * node, converting byte positions into positions in the Java string. Grammars are created lazily,
 * at most once per language id, and shared through a concurrent cache.
 */
package app.coverage

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript
import java.util.concurrent.ConcurrentHashMap

/** Parses source text with the tree-sitter grammar of a language id into plain [SyntaxNode]s. */
object TreeParser {
    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "java" to ::TreeSitterJava,
        "kotlin" to ::TreeSitterKotlin,
        "python" to ::TreeSitterPython,
        "go" to ::TreeSitterGo,
        "rust" to ::TreeSitterRust,
        "javascript" to ::TreeSitterJavascript,
        "typescript" to ::TreeSitterTypescript,
        "tsx" to ::TreeSitterTsx,
        "ruby" to ::TreeSitterRuby,
        "swift" to ::TreeSitterSwift,
        "c" to ::TreeSitterC,
        "cpp" to ::TreeSitterCpp,
        "c_sharp" to ::TreeSitterCSharp,
    )

    /**
     * computeIfAbsent builds a grammar at most once even when parses run on several threads.
     */
    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** True when a grammar is at hand for [languageId]. */
    fun hasGrammar(languageId: String): Boolean = languageId in grammars

    /** Throws IllegalArgumentException for a language without a grammar. */
    fun parse(languageId: String, text: String): ParsedFile {
        val grammar = grammars[languageId] ?: throw IllegalArgumentException("No grammar for $languageId")
        val parser = TSParser()
        parser.setLanguage(loaded.computeIfAbsent(languageId) { grammar() })
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The reader copies up to 64 KiB starting at the requested byte offset; at or past the end
        // it copies nothing and returns 0.
        val tree = parser.parse(ByteArray(64 * 1024), null, { buf, offset, _ ->
            val count = minOf(buf.size, bytes.size - offset).coerceAtLeast(0)
            System.arraycopy(bytes, offset, buf, 0, count)
            count
        }, org.treesitter.TSInputEncoding.TSInputEncodingUTF8)
            ?: throw IllegalStateException("Parser gave no tree for $languageId")
        return ParsedFile(convert(tree.rootNode, charOffsets(text, bytes.size)), text)
    }

    /** Character offset of each UTF-8 byte offset, or null when the text is ASCII. */
    private fun charOffsets(text: String, byteCount: Int): IntArray? {
        // Equal counts mean every character took one byte, so byte offsets already are character
        // offsets.
        if (byteCount == text.length) return null
        val offsets = IntArray(byteCount + 1)
        var b = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            val width = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            // Each byte of a code point maps to its first char index: in "é=", bytes 0 and 1 map
            // to 0 and byte 2 maps to 1.
            repeat(width) { offsets[b++] = i }
            i += Character.charCount(cp)
        }
        offsets[b] = i
        return offsets
    }

    private class Frame(val node: TSNode, val field: String?) {
        val children = ArrayList<SyntaxNode>()
    }

    /** Copies the native tree without recursion, so deep trees do not exhaust the stack. */
    private fun convert(root: TSNode, offsets: IntArray?): SyntaxNode {
        fun charAt(byte: Int) = offsets?.get(byte) ?: byte
        fun finish(frame: Frame): SyntaxNode {
            val n = frame.node
            val start = n.startPoint
            val startByte = n.startByte
            val startChar = charAt(startByte)
            // tree-sitter's start column counts bytes, so startByte minus it is the line's first
            // byte; the char distance between the two, plus one, is the column, giving 3 for `x`
            // in "é x".
            return SyntaxNode(
                n.type,
                frame.field,
                n.isNamed,
                n.isMissing,
                start.row + 1,
                n.endPoint.row + 1,
                start.row + 1,
                startChar - charAt(startByte - start.column) + 1,
                startChar,
                charAt(n.endByte),
                frame.children,
            )
        }

        // The stack mirrors the cursor's path from the root: a frame is pushed when the cursor
        // enters a node and finished once all its children are done.
        val cursor = TSTreeCursor(root)
        val stack = ArrayList<Frame>()
        stack += Frame(root, null)
        while (true) {
            if (cursor.gotoFirstChild()) {
                stack += Frame(cursor.currentNode(), cursor.currentFieldName())
                continue
            }
            while (true) {
                // Emptying the stack means the root was just finished.
                val done = finish(stack.removeAt(stack.size - 1))
                if (stack.isEmpty()) return done
                stack.last().children += done
                if (cursor.gotoNextSibling()) {
                    stack += Frame(cursor.currentNode(), cursor.currentFieldName())
                    break
                }
                // No sibling remains, so the parent's frame, now on top, is finished on the next
                // pass.
                cursor.gotoParent()
            }
        }
    }
}
