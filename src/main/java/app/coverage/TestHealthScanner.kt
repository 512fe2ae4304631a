package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.unittests.TestHealthFinding
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Scans the given test files for three kinds of low-value or flaky test patterns:
 *
 *  - "Possible duplicate": two files with identical SHA-256 content.
 *  - "Constant assertion": assertions that always pass because the condition is a
 *    boolean literal (`assertTrue(true)`, `assert true`, etc.).
 *  - "Timing dependency": fixed sleep calls with a numeric argument.
 *
 * AST inspection is structural (node type + child position).
 *
 * Markup language files are skipped.
 */
class TestHealthScanner {

    fun scanFiles(root: Path, files: List<String>): List<TestHealthFinding> {
        val hashIndex = LinkedHashMap<String, String>()
        val out = mutableListOf<TestHealthFinding>()

        val realRoot = root.toRealPath()
        for (rel in files) {
            val target = runCatching { root.resolve(rel).toRealPath() }.getOrNull() ?: continue
            // The check runs on the resolved real paths, so a file whose real location lies outside
            // root is skipped even if its relative path looks inside.
            if (!target.startsWith(realRoot) || !Files.isRegularFile(target)) continue
            // Files over 2,000,000 bytes are skipped before being read into memory.
            if (Files.size(target) > 2_000_000L) continue
            val bytes = Files.readAllBytes(target)
            // Empty files are never hashed, so two empty files are never reported as duplicates. A
            // file with any zero byte is treated as binary and skipped entirely.
            if (bytes.isEmpty() || bytes.any { it == 0.toByte() }) continue

            // The hash is taken before language detection, so markup files and files of no known
            // language can still be reported as duplicates.
            val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
            // putIfAbsent keeps the first path seen for a hash, so every later copy points back to
            // that first file. If a, b and c are identical, b and c both cite a.
            val previous = hashIndex.putIfAbsent(hash, rel)
            if (previous != null) {
                out += TestHealthFinding(
                    "Possible duplicate",
                    rel,
                    1,
                    previous,
                    "These files have identical content. Compare discovery, fixtures and runtime targets before suggesting removal."
                )
            }

            val text = String(bytes, Charsets.UTF_8)
            val language = Language.detect(rel) { text.lineSequence().firstOrNull().orEmpty() } ?: continue
            if (language in Language.MARKUP) continue

            // A file that fails to parse, or that the guard rejects, yields no AST findings but
            // keeps any duplicate finding already added.
            val file = runCatching { SafeRunner.call { TreeParser.parse(language.id, text) } }
                .getOrNull() ?: continue
            collectFindings(rel, text.lines(), file, out)
        }
        return out
    }

    private fun collectFindings(
        rel: String,
        lines: List<String>,
        file: ParsedFile,
        out: MutableList<TestHealthFinding>
    ) {
        // Findings are keyed by kind and line, so nested matches on one line, such as an outer and
        // an inner call, report once per kind.
        val seen = HashSet<Pair<String, Int>>()
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(file.root)

        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            // Skipping here also drops the whole subtree, because the children are never pushed.
            if (node.isMissing) continue
            val line = node.line
            // Lines are 1-based. If the line is out of range, the summary is empty instead of
            // failing.
            val summary = lines.getOrNull(line - 1)?.trim().orEmpty()

            // A node that matches as a constant assertion is not also tested as a sleep call. Its
            // children are still visited.
            when {
                isConstantAssertion(node, file) -> {
                    if (seen.add("constant" to line)) {
                        out += TestHealthFinding(
                            "Constant assertion",
                            rel,
                            line,
                            summary,
                            "This expression always passes. Review other assertions and fixture behavior before suggesting removal."
                        )
                    }
                }
                isSleepCall(node, file) -> {
                    if (seen.add("sleep" to line)) {
                        out += TestHealthFinding(
                            "Timing dependency",
                            rel,
                            line,
                            summary,
                            "A fixed sleep can depend on machine speed. Check which observable condition this test could wait for."
                        )
                    }
                }
            }

            // Children are pushed in reverse so they pop in source order. The walk is then a
            // left-to-right pre-order, and findings come out in line order.
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
        }
    }

    // ── AST predicates ────────────────────────────────────────────────────────

    /**
     * Matches assertions whose condition is the boolean literal `true`:
     *
     *  - **Assert statement/expression** (`assert_statement`, `assert_expression`):
     *    the first child after stripping punctuation is a boolean literal.
     *  - **`macro_invocation`**: the macro name is `assert` or `debug_assert`
     *    and the sole significant child of its token tree is the boolean literal.
     *  - **Function calls** ([callNodeTypes]) where the callee is `assertTrue` or
     *    `assert` with a single `true` argument, or `expect(true).toBe(true)` and
     *    its `toEqual` / `toStrictEqual` variants.
     */
    private fun isConstantAssertion(node: SyntaxNode, file: ParsedFile): Boolean = when (node.type) {
        in assertNodeTypes -> {
            // The "assert" keyword counts as punctuation here, so for `assert true, "msg"` the
            // first significant child is `true`.
            val firstArg = node.children
                .firstOrNull { !it.isMissing && it.type !in punctuationTokens }
            firstArg != null && isTrueLiteral(firstArg, file)
        }

        "macro_invocation" -> {
            // assert!(true) or debug_assert!(true)
            // The macro name is the node's text before the `!`.
            val name = file.textOf(node).trimStart().substringBefore('!').trim()
            if (name == "assert" || name == "debug_assert") {
                val tokenTree = node.children.firstOrNull { it.type == "token_tree" }
                val args = tokenTree?.children
                    ?.filter { !it.isMissing && it.type !in punctuationTokens }
                    ?: emptyList()
                // Only a lone argument matches. `assert!(true, "msg")` leaves two significant
                // children and is not reported.
                args.size == 1 && isTrueLiteral(args.single(), file)
            } else false
        }

        in callNodeTypes -> {
            // calleeName takes the right-most identifier, so `Assert.assertTrue(true)` yields
            // "assertTrue", and `expect(true).toBe(true)` yields "toBe".
            val callee = calleeName(node, file)
            val args = argumentsOf(node)

            // assertTrue(true) / assert(true)
            if (callee in setOf("assertTrue", "assert") && args.size == 1 &&
                isTrueLiteral(args.single(), file)) return true

            // expect(true).toBe(true) / expect(true).toEqual(true)
            if (callee in setOf("toBe", "toEqual", "toStrictEqual") &&
                args.size == 1 && isTrueLiteral(args.single(), file)) {
                // Only direct children of the outer callee are searched, as in a member access
                // whose object is the inner call.
                val receiver = findCallChild(node)   // e.g. the inner expect(true) node
                if (receiver != null && calleeName(receiver, file) == "expect") {
                    val innerArgs = argumentsOf(receiver)
                    if (innerArgs.size == 1 && isTrueLiteral(innerArgs.single(), file))
                        return true
                }
            }
            false
        }

        else -> false
    }

    /**
     * A call expression is a sleep call when:
     *
     *  1. Its callee name is one of [sleepFunctionNames].
     *  2. Its receiver qualifier fits the callee: `Task` for `Delay`, `Thread` or
     *     `time` for `Sleep`, otherwise none or one of [timingNamespaces].
     *  3. One of its arguments contains a numeric literal.
     */
    private fun isSleepCall(node: SyntaxNode, file: ParsedFile): Boolean {
        if (node.type !in callNodeTypes) return false
        val callee = calleeName(node, file) ?: return false
        if (callee !in sleepFunctionNames) return false

        // Receiver guard: only accept sleep functions from known namespaces
        // so we avoid false positives like any_obj.sleep(1).
        val receiverName = receiverName(node, file)
        // The receiver is the second-to-last identifier of the callee. `a.b.sleep(1)` checks "b",
        // and a bare `sleep(1)` has a null receiver.
        when (callee) {
            "Delay" -> if (receiverName != "Task") return false
            "Sleep" -> if (receiverName != "Thread" && receiverName != "time") return false
            else -> if (receiverName != null && receiverName !in timingNamespaces) return false
        }

        // Require at least one numeric literal argument.
        val args = argumentsOf(node)
        // The literal may sit anywhere inside an argument. `sleep(2 * delay)` matches, and
        // `sleep(timeout)` does not.
        return args.any { containsNumberLiteral(it) }
    }

    private fun isTrueLiteral(node: SyntaxNode, file: ParsedFile): Boolean {
        val inner = unwrapParentheses(node)
        val raw = file.textOf(inner).trim()
        // Both the text and the node type must match, so an identifier spelled "true" is not taken
        // for a literal. "True" covers capitalised boolean spellings.
        return (raw == "true" || raw == "True") && inner.type in booleanLiteralTypes
    }

    /** Descends through argument and parenthesis wrapper nodes to the wrapped expression. */
    private fun unwrapParentheses(node: SyntaxNode): SyntaxNode {
        var current = node
        // Strip `value_argument`, `argument` and `parenthesized_expression` wrappers.
        while (current.type in argumentWrapperTypes && current.children.isNotEmpty()) {
            // A wrapper holding only punctuation stops the descent and is returned as it is.
            val inner = current.children.firstOrNull { !it.isMissing && it.type !in punctuationTokens }
                ?: break
            current = inner
        }
        return current
    }

    /** All argument expressions directly inside the call's argument container. */
    private fun argumentsOf(node: SyntaxNode): List<SyntaxNode> {
        // Arguments sit in a named "arguments" field, an argument list child, or one inside a call_suffix.
        val container = node.child("arguments")
            ?: node.children.firstOrNull { it.type in argumentListTypes }
            ?: node.children.firstOrNull { it.type == "call_suffix" }
                ?.children?.firstOrNull { it.type in argumentListTypes }
            ?: return emptyList()
        // Argument wrappers are returned unwrapped here. isTrueLiteral strips them later.
        return container.children.filter { !it.isMissing && it.type !in punctuationTokens }
    }

    /** The function/method name from the callee side of a call expression. */
    private fun calleeName(node: SyntaxNode, file: ParsedFile): String? {
        val callee = node.child("function")
            ?: node.child("name")
            ?: node.children.firstOrNull { it.type !in argumentListTypes && it.type != "call_suffix" }
            ?: return null
        val id = findIdentifier(callee) ?: return null
        // An identifier with blank text is reported as no callee.
        return file.textOf(id).trim().ifEmpty { null }
    }

    /**
     * The receiver/module qualifier for a call expression, if any.
     *
     * For `Thread.sleep(1000)` this returns `"Thread"`.
     * For bare `sleep(1000)` this returns `null`.
     *
     * Returns the penultimate identifier inside the callee when the callee is not
     * itself an identifier.
     */
    private fun receiverName(node: SyntaxNode, file: ParsedFile): String? {
        // The callee comes from the "function" field, the "object" field, or the first non-argument child.
        val callee = node.child("function")
            ?: node.child("object")
            ?: node.children.firstOrNull { it.type !in argumentListTypes && it.type != "call_suffix" }
            ?: return null
        // If the callee is NOT a qualified node it is a bare function, no receiver.
        if (callee.type !in identifierTypes) {
            // A plain identifier callee falls through: from the "object" field it is the receiver, else there is none.
            val idents = identifiersOf(callee)
            return if (idents.size >= 2) {
                // The receiver is the second-to-last identifier in the qualified name.
                // e.g. Thread.sleep → [Thread, sleep] → receiver = Thread
                //      time.Sleep   → [time, Sleep]   → receiver = time
                file.textOf(idents[idents.size - 2]).trim().ifEmpty { null }
            } else null
        }
        return if (callee.field == "object") file.textOf(callee).trim().ifEmpty { null } else null
    }

    /**
     * Finds a call-expression node among the direct children of the callee of [node],
     * used to find the receiver `expect(true)` inside `expect(true).toBe(true)`.
     */
    private fun findCallChild(node: SyntaxNode): SyntaxNode? {
        val callee = node.child("function")
            ?: node.children.firstOrNull { it.type !in argumentListTypes && it.type != "call_suffix" }
            ?: return null
        // The first call node under the outer callee is the inner call.
        return callee.children.firstOrNull { it.type in callNodeTypes }
    }

    private fun containsNumberLiteral(node: SyntaxNode): Boolean {
        if (node.type in numberLiteralTypes) return true
        return node.children.any { containsNumberLiteral(it) }
    }

    /** Depth-first search for an identifier node inside [node], right-most first. */
    private fun findIdentifier(node: SyntaxNode): SyntaxNode? {
        // Searching right-most first makes `Thread.sleep` resolve to "sleep" rather than "Thread".
        if (node.type in identifierTypes) return node
        // Walk from the right-most child first.
        for (i in node.children.indices.reversed()) {
            val found = findIdentifier(node.children[i])
            if (found != null) return found
        }
        return null
    }

    /** All identifier leaves in [node], in left-to-right order. */
    private fun identifiersOf(node: SyntaxNode): List<SyntaxNode> {
        val result = mutableListOf<SyntaxNode>()
        fun walk(n: SyntaxNode) {
            // The walk does not descend below an identifier, so each one is counted once.
            if (n.type in identifierTypes) { result += n; return }
            n.children.forEach { walk(it) }
        }
        walk(node)
        return result
    }

    companion object {
        // Assertion statement/expression node types.
        private val assertNodeTypes = setOf("assert_statement", "assert_expression")

        // Function/method call node types.
        private val callNodeTypes = setOf(
            "call_expression", "method_invocation", "call", "invocation_expression"
        )

        // Argument container types.
        private val argumentListTypes = setOf(
            "argument_list", "arguments", "value_arguments"
        )

        // Wrappers around a single argument expression
        private val argumentWrapperTypes = setOf(
            "value_argument", "argument", "parenthesized_expression"
        )

        // Leaf identifier node types
        private val identifierTypes = setOf(
            "simple_identifier", "identifier", "property_identifier", "field_identifier"
        )

        // Boolean literal leaf node types
        private val booleanLiteralTypes = setOf("true", "boolean_literal", "boolean")

        // Numeric literal leaf node types (used to guard sleep calls)
        private val numberLiteralTypes = setOf(
            "integer", "integer_literal", "number", "float", "float_literal",
            "decimal_integer_literal", "long_literal", "real_literal", "int_literal"
        )

        // Punctuation tokens to skip when reading structural children
        private val punctuationTokens = setOf("(", ")", ",", ";", "assert")

        // Function names that introduce blocking/fixed delays.
        private val sleepFunctionNames = setOf(
            "sleep", "usleep", "Sleep", "Delay"
        )

        // Known timing namespaces / module qualifiers for sleep functions.
        // When a receiver is found its name must be in this set to
        // accept the call as a timing dependency.
        private val timingNamespaces = setOf(
            "Thread",
            "time",
            "thread",
            "asyncio",
            "Process",
            "Kernel",
            "Time"
        )
    }
}
