/*
 * Finds branch points in a parsed syntax tree within a line range and returns them as BranchPoint
 * records. findBranchPoints walks the tree iteratively in pre-order and skips subtrees that lie
 * outside the range. Each node goes to classifyBranch, which checks for throws first, then matches
 * the node type against the companion-object sets, and hands ifs to classifyIf and calls to
 * classifyCall. Duplicates are dropped by start line and kind, and the result is sorted. The class
 * keeps no state between calls.
 */
package app.coverage

import com.altatix.unittests.radar.BranchKind
import com.altatix.unittests.radar.BranchPoint

class BranchPointAnalyzer : BranchFinder {

    override fun findBranchPoints(
        file: ParsedFile,
        startLine: Int,
        endLine: Int,
    ): List<BranchPoint> {
        val results = ArrayList<BranchPoint>()
        // The key is start line plus kind, so each line gets at most one point per kind. Pre-order
        // visits outer nodes first, so a same-line nested if that is also BRANCH is dropped in
        // favour of its parent.
        val seen = HashSet<Pair<Int, BranchKind>>()

        // Iterative pre-order traversal (root first, children in source order).
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(file.root())
        while (stack.isNotEmpty()) {
            // removeLast makes the deque a LIFO stack, which is why children are pushed in
            // reverse.
            val node = stack.removeLast()
            // Prune subtrees entirely outside the requested line range.
            if (node.endLine < startLine || node.startLine > endLine) continue

            val classification = classifyBranch(node, file)
            if (classification != null &&
                node.startLine in startLine..endLine &&
                seen.add(node.startLine to classification.first)
            ) {
                // The description is the node's first source line, trimmed.
                val description = file.textOf(node).lineSequence().firstOrNull()?.trim() ?: ""
                results.add(
                    BranchPoint(
                        node.startLine,
                        node.endLine,
                        classification.first,
                        classification.second,
                        description,
                    )
                )
            }

            // Push children in reverse so they pop in source order.
            for (i in node.children.indices.reversed()) {
                stack.addLast(node.children[i])
            }
        }

        // Ties on the same line are ordered by the enum order of the kind, so output does not
        // depend on traversal order.
        results.sortWith(compareBy({ it.line }, { it.kind.ordinal }))
        return results
    }

    /** Classify a single node, or return null if it is not a branch of interest. */
    private fun classifyBranch(node: SyntaxNode, file: ParsedFile): Pair<BranchKind, String>? {
        val type = node.type
        return when {
            // Branches are tried top to bottom, and the first match wins. A throw node is
            // therefore always THROW, even if another set could also match it.
            isThrowing(node, file) -> BranchKind.THROW to "Throws / raises error"
            type in CATCH_NODE_TYPES -> BranchKind.CATCH to "Error handler"
            type in LOOP_NODE_TYPES -> BranchKind.LOOP to "Loop boundary"
            type in ELVIS_NODE_TYPES -> BranchKind.BRANCH to "Null / fallback branch"
            type == "select_statement" -> BranchKind.BRANCH to "Channel select branch"
            type in SWITCH_NODE_TYPES -> BranchKind.BRANCH to "Multi-way branch"
            type in IF_NODE_TYPES -> classifyIf(node, file)
            type in CALL_NODE_TYPES -> classifyCall(node, file)
            else -> null
        }
    }

    /** True when [node] represents a throw / raise construct. */
    private fun isThrowing(node: SyntaxNode, file: ParsedFile): Boolean {
        if (node.type in THROW_NODE_TYPES) return true
        if (node.type in JUMP_NODE_TYPES) {
            // JUMP_NODE_TYPES also covers return, break and continue, since the same types appear
            // in EXIT_NODE_TYPES. Only the text prefix separates a throw from those.
            val trimmed = file.textOf(node).trimStart()
            return trimmed.startsWith("throw ") ||
                trimmed.startsWith("throw\t") ||
                trimmed.startsWith("throw(")
        }
        return false
    }

    /** Classify an if / conditional, labelling guard clauses distinctly. */
    private fun classifyIf(node: SyntaxNode, file: ParsedFile): Pair<BranchKind, String> {
        // An exit (return/continue/break) among the children or grandchildren.
        val containsExit = node.children.any { child ->
            child.type in EXIT_NODE_TYPES || child.children.any { it.type in EXIT_NODE_TYPES }
        }
        // A throw/raise among the children or grandchildren.
        val throwsInside = node.children.any { child ->
            isThrowing(child, file) || child.children.any { isThrowing(it, file) }
        }
        // Throws are checked only two levels down (children and grandchildren). They take priority
        // over exits, so an if holding both a throw and a return is labelled a throwing guard.
        if (throwsInside) return BranchKind.GUARD to "Guard throwing error"

        // Only a single-line if with an exit counts, for example `if (x == null) return`.
        // Multi-line ifs with an exit go on to the checks below.
        if (containsExit && node.startLine == node.endLine) {
            return BranchKind.GUARD to "Early-exit guard"
        }

        // Go-specific guard pattern: `if err != nil { return ... } ` (no else)
        if (node.type == "if_statement" && node.childByField("alternative") == null) {
            // Unlike the two-level checks above, descendants() searches the consequence at any
            // depth for an exit.
            val consequence = node.childByField("consequence")
            val hasReturnInConsequence = consequence?.descendants()
                ?.any { it.type in EXIT_NODE_TYPES } == true
            if (hasReturnInConsequence) {
                // The condition must contain an identifier whose text is exactly "err". Other
                // names stay ordinary conditional branches.
                val cond = node.childByField("condition")
                if (cond != null && cond.descendants().any { child ->
                        child.type in IDENTIFIER_NODE_TYPES && file.textOf(child) == "err"
                    }) {
                    return BranchKind.GUARD to "Error guard (if err != nil)"
                }
            }
        }

        // Plain if vs. else if.
        val firstLine = file.textOf(node).lineSequence().firstOrNull()?.trim() ?: ""
        // Else-if is found by the text prefix of the node's first line. An elif_clause starts with
        // "elif", so it matches here.
        return if (firstLine.startsWith("else if") || firstLine.startsWith("elif")) {
            BranchKind.BRANCH to "Else-if branch"
        } else {
            BranchKind.BRANCH to "Conditional branch"
        }
    }

    /** Classify a call to a well-known guard or recovery function, else null. */
    private fun classifyCall(node: SyntaxNode, file: ParsedFile): Pair<BranchKind, String>? {
        // A call whose callee name cannot be resolved is not a branch point. Any name outside the
        // lists below also returns null.
        val name = calleeName(node, file) ?: return null
        return when (name) {
            "check", "require", "requireNotNull", "checkNotNull", "error", "panic",
            -> BranchKind.GUARD to "Precondition guard ($name)"
            "coerceIn", "coerceAtLeast", "coerceAtMost", "minOf", "maxOf", "clamp",
            -> BranchKind.GUARD to "Bounds / clamp guard ($name)"
            "recover" -> BranchKind.CATCH to "Panic recovery (recover)"
            else -> null
        }
    }

    /** The callee name of a call node: the first identifier found under the callee, searching children last to first. */
    private fun calleeName(call: SyntaxNode, file: ParsedFile): String? {
        // The callee is looked up through the "function" field, then the "name" field, then the
        // first named child.
        val calleeField = call.childByField("function")
            ?: call.childByField("name")
            ?: call.firstNamedChild()
            ?: return null
        val ident = findFirstIdentifier(calleeField) ?: return null
        return file.textOf(ident).trim()
            .takeIf { it.isNotEmpty() }
    }

    // Depth-first search, visiting children from last to first.
    private fun findFirstIdentifier(root: SyntaxNode): SyntaxNode? {
        // Children are searched last to first. When a callee's children are a receiver followed by
        // a member name, the member name is found before the receiver.
        if (root.type in IDENTIFIER_NODE_TYPES) return root
        for (i in root.children.indices.reversed()) {
            val r = findFirstIdentifier(root.children[i])
            if (r != null) return r
        }
        return null
    }

    /**
     * Node types are matched by exact string against these sets, which mix type names from several
     * grammars. jump_expression is in both JUMP_NODE_TYPES and EXIT_NODE_TYPES, so a throw in that
     * form also counts as an exit in classifyIf.
     */
    companion object {
        private val IF_NODE_TYPES = setOf(
            "if_expression", "if_statement", "elif_clause",
            "conditional_expression", "ternary_expression",
        )
        private val SWITCH_NODE_TYPES = setOf(
            "when_expression", "switch_expression", "switch_statement",
            "expression_switch_statement", "type_switch_statement", "match_expression",
        )
        private val ELVIS_NODE_TYPES = setOf(
            "elvis_expression", "nil_coalescing_expression",
        )
        private val THROW_NODE_TYPES = setOf(
            "throw_expression", "throw_statement", "raise_statement",
        )
        private val JUMP_NODE_TYPES = setOf(
            "jump_expression", "control_transfer_statement",
        )
        private val CATCH_NODE_TYPES = setOf(
            "catch_block", "catch_clause", "except_clause", "rescue",
        )
        private val LOOP_NODE_TYPES = setOf(
            "for_statement", "for_in_statement", "for_expression", "enhanced_for_statement",
            "while_statement", "while_expression",
            "do_while_statement", "do_statement", "repeat_while_statement", "loop_expression",
        )
        private val EXIT_NODE_TYPES = setOf(
            "jump_expression", "return_statement", "continue_statement", "break_statement",
        )
        private val CALL_NODE_TYPES = setOf(
            "call_expression", "method_invocation", "call",
        )
        private val IDENTIFIER_NODE_TYPES = setOf(
            "simple_identifier", "identifier", "property_identifier", "field_identifier",
        )
    }
}
