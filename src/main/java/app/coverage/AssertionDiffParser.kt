package app.coverage

/**
 * Every pattern runs on text with ANSI escapes already stripped.
 */
object AssertionDiffParser {

    /** Patterns tried in order. */
    private val ASSERTION_PATTERNS: List<PatternRule> = listOf(
        // expected:<x> but was:<y>
        PatternRule(
            Regex(
                """expected:\s*<(.*?)>\s*but was:\s*<(.*?)>""",
                RegexOption.DOT_MATCHES_ALL,
            ),
        ),
        // Two-line "expected: / but was:" form
        PatternRule(
            Regex(
                """(?m)^\s*expected:\s*(.+?)\s*\n\s*but was:\s*(.+?)\s*$""",
            ),
        ),
        // Two-line "expected: / actual:" form
        PatternRule(
            Regex(
                """(?m)^\s*expected\s*:\s*(.+?)\s*\n\s*actual\s*:\s*(.+?)\s*$""",
            ),
        ),
        // Two-line "left: / right:" form
        PatternRule(
            Regex(
                """(?m)^\s*left:\s*(.+?)\s*\n\s*right:\s*(.+?)\s*$""",
            ),
            swapped = true,
        ),
        // Two-line "Expected: / Received:" form
        PatternRule(
            Regex(
                """(?m)^\s*Expected:\s*(.+?)\s*\n\s*Received:\s*(.+?)\s*$""",
            ),
        ),
        // ("actual") is not equal to ("expected")
        PatternRule(
            Regex(
                """\("(.*?)"\) is not equal to \("(.*?)"\)""",
                RegexOption.DOT_MATCHES_ALL,
            ),
            swapped = true,
        ),
        // AssertionError: actual != expected
        PatternRule(
            Regex("""(?m)^AssertionError:\s*(.+?)\s*!=\s*(.+?)\s*$"""),
            swapped = true,
        ),
        // assert actual == expected, optionally prefixed with "E "
        PatternRule(
            Regex("""(?m)^\s*(?:E\s+)?assert\s+(.+?)\s*==\s*(.+?)\s*$"""),
            swapped = true,
        ),
        // expected <actual> to [deeply|strictly] equal <expected>
        // group1=actual, group2=expected, hence swapped=true.
        PatternRule(
            Regex("""(?m)^\s*(?:AssertionError:\s*)?expected (.+?) to (?:deeply |strictly )?equal (.+?)\s*$"""),
            swapped = true,
        ),
    )

    /**
     * swapped marks patterns whose first group is the actual value and whose second group is the
     * expected value.
     */
    private class PatternRule(
        val regex: Regex,
        val swapped: Boolean = false,
    )

    fun extractExpectedActual(text: String?): Pair<String, String>? {
        if (text == null) return null
        // Colour codes would otherwise split literal markers such as "but was:" and defeat the
        // patterns.
        val cleaned = stripAnsi(text)
        for (rule in ASSERTION_PATTERNS) {
            // Rule order beats position in the text: the first rule that matches anywhere wins,
            // even if a later rule matches earlier.
            val match = rule.regex.find(cleaned) ?: continue
            val a = match.groupValues[1]
            val b = match.groupValues[2]
            // The result is always (expected, actual). For example, "left: 1\nright: 2" gives
            // ("2", "1").
            return if (rule.swapped) b to a else a to b
        }
        return null
    }

    /**
     * Only CSI sequences are matched: ESC, '[', digits or semicolons, then one letter. Other
     * escape forms are kept.
     */
    private val ANSI_ESCAPE = Regex("\\u001B\\[[0-9;]*[A-Za-z]")

    fun stripAnsi(text: String): String = ANSI_ESCAPE.replace(text, "")

    private val PYTHON_FRAME = Regex("""^\s*File \"[^"]+\", line \d+""")
    private val PYTHON_TRACEBACK = Regex("""^\s*Traceback \(most recent call last\)""")

    /**
     * Stop lines for [extractMessage]: the message is cut at the first line
     * matching any of these stack frame patterns.
     */
    private val STACK_FRAME_PATTERNS: List<Regex> = listOf(
        Regex("""^\s+at\s+\S"""),                        // JVM/JS: "    at foo (..."
        PYTHON_FRAME,                                     // Python traceback
        Regex("""^stack backtrace:"""),                  // Rust
        PYTHON_TRACEBACK,
    )

    /**
     * The assertion message with the stack trace stripped: everything before the
     * first recognized stack frame line, or after a leading Python traceback.
     * Returns null for null or blank input.
     */
    fun extractMessage(text: String?): String? {
        if (text == null) return null
        // lines() splits on \n, \r\n and \r, and the kept lines are rejoined with \n.
        val lines = stripAnsi(text).lines()
        val firstFrame = lines.indexOfFirst { line ->
            STACK_FRAME_PATTERNS.any { it.containsMatchIn(line) }
        }
        // With no frame line, the whole text is kept.
        val end = if (firstFrame < 0) lines.size else firstFrame
        // Python puts the message after its traceback: what follows the last frame's indented lines.
        if (lines.take(end).all { it.isBlank() } && end < lines.size && PYTHON_TRACEBACK.containsMatchIn(lines[end])) {
            val lastFrame = lines.indexOfLast { PYTHON_FRAME.containsMatchIn(it) }
            return lines.drop(lastFrame + 1).dropWhile { it.startsWith(" ") }.joinToString("\n").trim().takeIf { it.isNotEmpty() }
        }
        // Trimming drops surrounding blank lines. Text whose first line is a frame ends up empty
        // and returns null.
        return lines.take(end).joinToString("\n").trim().takeIf { it.isNotEmpty() }
    }
}
