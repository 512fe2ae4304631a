/*
 * Finds the assertion sites inside a line range of one parsed source file in two passes: first a
 * walk of the syntax tree using describeAssertion, then a scan of the extracted calls using
 * isAssertionCall. Both passes write into one map keyed by line number, and each pass checks that
 * map first, so every line yields at most one site and the tree pass takes precedence. The
 * companion tables hold the receiver, name and prefix lists that drive both classifiers. The
 * result comes back sorted by line.
 */
package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.unittests.radar.AssertionSite

class DefaultAssertionFinder : AssertionFinder {

    override fun findAssertions(
        language: Language,
        file: ParsedFile,
        calls: List<ParsedCall>,
        lines: List<String>,
        fromLine: Int,
        toLine: Int,
    ): List<AssertionSite> {
        // Line number to site; the key check before each insert means the first match found for a
        // line is the one kept.
        val byLine = linkedMapOf<Int, AssertionSite>()

        // CST pass: iterative preorder walk (explicit stack) that only descends into
        // subtrees overlapping the region.
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(file.root())
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.endLine() < fromLine || node.startLine() > toLine) continue // outside region
            if (node.startLine() in fromLine..toLine && node.startLine() !in byLine) {
                val kind = describeAssertion(node, file)
                if (kind != null) {
                    // Node lines are 1-based and the list is 0-based; an out-of-range line gives
                    // empty text rather than failing.
                    val text = lines.getOrNull(node.startLine() - 1)?.trim().orEmpty()
                    byLine[node.startLine()] = AssertionSite(node.startLine(), kind, text)
                }
            }
            // Children are pushed in reverse so the leftmost is popped first, keeping preorder; an
            // enclosing node on a line is therefore classified before the nodes nested in it.
            for (i in node.children().indices.reversed()) stack.addLast(node.children()[i])
        }

        // Call pass: every assertion-shaped call in the region on a line the CST pass
        // has not already claimed.
        for (call in calls) {
            if (call.line !in fromLine..toLine) continue
            if (call.line in byLine) continue
            if (!isAssertionCall(language, call)) continue
            val text = lines.getOrNull(call.line - 1)?.trim().orEmpty()
            val receiver = call.receiver
            // The receiver is kept only for known assertion receivers: receiver "Assert" with name
            // "equal" gives "Assert.equal", but receiver "t" with "Errorf" gives just "Errorf".
            val kind = if (receiver != null && receiver.lowercase() in ASSERT_RECEIVERS)
                "$receiver.${call.name}" else call.name
            byLine[call.line] = AssertionSite(call.line, kind, text)
        }

        // Sorting is needed because call-pass lines are appended after tree-pass lines in whatever
        // order they come.
        return byLine.values.sortedBy { it.line }
    }

    /**
     * The script check must run first: "require" is in JS_ASSERT_NAMES, so without the early
     * return a receiver-less require would always count.
     */
    override fun isAssertionCall(language: Language, call: ParsedCall): Boolean {
        val name = call.name
        val lower = name.lowercase()
        val recv = call.receiver?.lowercase()

        // In script languages a receiver-less `require(...)` is a module import,
        // not an assertion.
        if (lower == "require" && recv == null && language in SCRIPT_LANGUAGES) return false

        if (recv != null) {
            if (recv in ASSERT_RECEIVERS) return true
            if (recv == "pytest" && lower in PYTEST_NAMES) return true
            // Go failure names are matched with their original case, the other names after
            // lowercasing.
            if (recv == "t" && (name in GO_FAILURE_NAMES || lower in LOWER_ASSERT_NAMES)) return true
            if (recv == "issue" && lower == "record") return true
        }
        if (name in UPPER_FAILURE_NAMES || lower in JS_ASSERT_NAMES) return true
        // Prefix fallback on the lowered name: "assertEquals" matches "assert", while
        // "checkResult" misses both "check_" and the exact entry "check".
        return ASSERT_PREFIXES.any { lower.startsWith(it) }
    }

    /**
     * Returns a label for a tree node that is an assertion, or null.
     */
    private fun describeAssertion(node: SyntaxNode, file: ParsedFile): String? {
        val kind = node.type()
        if (kind in ASSERT_NODE_KINDS) return "assert"

        // `#expect` / `#require` macros, named by their source text
        fun macro(t: String): String? {
            return when {
                t.startsWith("#expect") -> "#expect"
                t.startsWith("#require") -> "#require"
                else -> null
            }
        }
        if (kind == "macro_invocation") {
            val t = file.textOf(node).trimStart()
            macro(t)?.let { return it }
            // assertion macros written as `name!(...)`
            val macroName = t.substringBefore('!').trim()
            val macroLower = macroName.lowercase()
            if (macroLower.startsWith("assert") || macroLower.startsWith("debug_assert") || macroLower == "matches") {
                return "$macroName!"
            }
        }
        if (kind == "macro_expansion" || kind == "call_expression") macro(file.textOf(node).trimStart())?.let { return it }

        // For "x shouldBe 5", dropping the left operand leaves "shouldBe" as the first identifier;
        // its lowercase form starts with "should", so "shouldBe" is returned.
        if (kind == "infix_expression") {
            // skip the left operand; the first identifier after it is the infix function
            val opNode = node.children()
                .drop(1)
                .firstOrNull { it.type() == "simple_identifier" || it.type() == "identifier" }
            val op = opNode?.let { file.textOf(it).trim() }.orEmpty()
            val opLower = op.lowercase()
            if (op.isNotEmpty() && BEHAVIOR_PREFIXES.any { opLower.startsWith(it) }) return op
        }
        return null
    }

    private companion object {
        val ASSERT_NODE_KINDS = setOf(
            "assert_statement",
            "assert_expression",
        )

        // languages where a receiver-less `require(...)` is never an assertion
        // (see isAssertionCall)
        val SCRIPT_LANGUAGES = setOf(
            Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX, Language.RUBY, Language.LUA,
        )

        val ASSERT_RECEIVERS = setOf(
            "assert", "assertions", "asserts", "softassert", "collectionassert",
            "stringassert", "fileassert", "directoryassert", "require", "assume",
            "assumptions", "should", "luaunit",
        )

        val PYTEST_NAMES = setOf("raises", "warns", "fail", "deprecated_call")
        val GO_FAILURE_NAMES = setOf("Error", "Errorf", "Fatal", "Fatalf", "Fail", "FailNow")

        val LOWER_ASSERT_NAMES = setOf(
            "is", "not", "true", "false", "truthy", "falsy",
            "equal", "notEqual", "deepEqual", "notDeepEqual", "same", "notSame", "strictSame",
            "ok", "notOk", "error", "throws", "throwsAsync", "notThrows", "notThrowsAsync",
            "rejects", "resolves", "match", "notMatch", "regex", "notRegex",
            "snapshot", "pass", "fail", "like", "assert",
        ).map { it.lowercase() }.toSet()

        val UPPER_FAILURE_NAMES = setOf(
            "Error", "Errorf", "Fatal", "Fatalf", "Fail", "FailNow",
            "REQUIRE", "CHECK", "FAIL", "SUCCEED", "ADD_FAILURE",
        )

        val JS_ASSERT_NAMES = setOf(
            "assert", "expect", "check", "require", "fail", "flunk",
            "verify", "confirmverified", "intercept", "eventually", "consistently",
            "xctfail", "xctunwrap",
            "equal", "deepequal", "strictequal", "deepstrictequal",
            "notequal", "notdeepequal", "notstrictequal",
            "ok", "throws", "doesnotthrow", "rejects", "doesnotreject",
        )

        /**
         * Compared against lowercased call names, so every entry is written in lowercase.
         */
        val ASSERT_PREFIXES = listOf(
            "assert", "debug_assert", "xctassert", "test_assert", "test_fail",
            "boost_check", "boost_require", "boost_test",
            "expect", "should", "refute", "require_", "check_",
            "verify", "coverify", "must_", "wont_",
        )

        val BEHAVIOR_PREFIXES = listOf("should", "must", "assert")
    }
}
