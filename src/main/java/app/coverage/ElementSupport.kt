/*
 * Lists the test functions and suites that a parsed source file declares, for JVM, Python, Go,
 * Rust and JavaScript-family languages. declaredTests picks one visitor per language and drives it
 * over the syntax tree with an explicit stack. Each visitor appends DeclaredTest entries to a
 * shared output list and returns the owner path its node's children inherit, or null to skip them.
 * A final filter then drops suites that hold no test, and each entry's names come from nameOf and
 * its lines from the node's span.
 */
package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind

/** Finds the test functions and suites a source file declares. */
object ElementSupport {

    fun supports(language: Language): Boolean = language in SUPPORTED

    /**
     * Tests and suites of [file] in source order. Owners are the enclosing suites, outermost first;
     * a suite holding no test is left out.
     */
    fun declaredTests(language: Language, file: ParsedFile): List<DeclaredTest> {
        // A visitor adds what a node declares and gives the owners for its children, or null when
        // they hold no tests.
        val visit: (ParsedFile, SyntaxNode, List<String>, MutableList<DeclaredTest>) -> List<String>? = when (language) {
            Language.JAVA, Language.KOTLIN -> ::jvm
            Language.PYTHON -> ::python
            Language.GO -> ::go
            Language.RUST -> ::rust
            Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> ::script
            else -> return emptyList()
        }
        val out = mutableListOf<DeclaredTest>()
        val stack = ArrayDeque<Pair<SyntaxNode, List<String>>>()
        stack.addLast(file.root to emptyList())
        while (stack.isNotEmpty()) {
            val (node, owners) = stack.removeLast()
            // A null result skips the node's whole subtree.
            val inner = visit(file, node, owners, out) ?: continue
            // Children are pushed in reverse so they pop first to last, which keeps out in source
            // order without recursion.
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i] to inner)
        }
        // A suite survives when some test's owners start with the suite's owners plus its name, so
        // suite Outer (owners []) is kept by a test with owners [Outer, Inner]. Each suite scans
        // the whole list.
        return out.filter { suite ->
            suite.kind == TestKind.TEST || out.any { test ->
                val path = suite.owners + suite.name
                test.kind == TestKind.TEST && test.owners.size >= path.size && test.owners.subList(0, path.size) == path
            }
        }
    }

    /**
     * Bodies pass owners through, class-like declarations add a suite and extend owners, and
     * methods are leaves. Any other node type returns null, so its subtree is never searched.
     */
    private fun jvm(file: ParsedFile, node: SyntaxNode, owners: List<String>, out: MutableList<DeclaredTest>): List<String>? =
        when (node.type) {
            "program", "source_file", "class_body", "enum_body", "enum_body_declarations", "enum_class_body" -> owners
            "class_declaration", "object_declaration", "enum_declaration", "record_declaration", "interface_declaration" -> {
                val name = nameOf(file, node) ?: return null
                out += declared(name, TestKind.SUITE, owners, node)
                owners + name
            }
            "method_declaration", "function_declaration" -> {
                // Annotation text is reduced to its simple name, so "@org.junit.jupiter.api.Test"
                // gives "Test" and "@ParameterizedTest(name = "x")" gives "ParameterizedTest".
                val annotations = node.children.filter { it.type == "modifiers" }.flatMap { it.children }
                    .filter { it.type == "annotation" || it.type == "marker_annotation" }
                    .map { file.textOf(it).removePrefix("@").substringBefore('(').trim().substringAfterLast('.') }
                val name = nameOf(file, node)
                if (name != null && annotations.any { it in JUNIT_TESTS }) out += declared(name, TestKind.TEST, owners, node)
                null
            }
            else -> null
        }

    private fun python(file: ParsedFile, node: SyntaxNode, owners: List<String>, out: MutableList<DeclaredTest>): List<String>? =
        when (node.type) {
            "module", "block", "decorated_definition" -> owners
            "class_definition" -> {
                val name = nameOf(file, node) ?: return null
                // pytest collects Test* classes, unittest the subclasses of TestCase.
                val bases = node.child("superclasses")?.children?.filter { it.named }.orEmpty()
                // A class that is neither returns null, so its test-named methods are not listed.
                if (name.startsWith("Test") || bases.any { file.textOf(it).endsWith("TestCase") }) {
                    out += declared(name, TestKind.SUITE, owners, node)
                    owners + name
                } else {
                    null
                }
            }
            "function_definition" -> {
                val name = nameOf(file, node)
                if (name != null && name.startsWith("test")) out += declared(name, TestKind.TEST, owners, node)
                null
            }
            else -> null
        }

    private fun go(file: ParsedFile, node: SyntaxNode, owners: List<String>, out: MutableList<DeclaredTest>): List<String>? =
        when (node.type) {
            "source_file" -> owners
            "function_declaration" -> {
                val name = nameOf(file, node)
                // Whitespace is removed first, so "t *testing.T" becomes "t*testing.T" and still
                // matches.
                val takesT = node.child("parameters")?.let { file.textOf(it).filterNot(Char::isWhitespace) }
                    ?.contains("*testing.T") == true
                if (name != null && takesT && GO_TEST.matches(name)) {
                    out += declared(name, TestKind.TEST, owners, node)
                    // A Go test starts a fresh owner path holding just its own name, which t.Run
                    // calls below it extend.
                    listOf(name)
                } else {
                    null
                }
            }
            "call_expression" -> {
                // t.Run("name", func(t *testing.T) { … }) declares a subtest; go test writes its
                // spaces as underscores.
                val callee = node.child("function")
                val args = node.child("arguments")?.children?.filter { it.named }.orEmpty()
                val label = args.firstOrNull()?.takeIf { it.type.endsWith("string_literal") }
                // Recognised only inside a test, with a string-literal label and a function
                // literal as the second argument; only the Run field is checked, not the
                // receiver's name.
                if (owners.isNotEmpty() && callee?.type == "selector_expression" &&
                    callee.child("field")?.let(file::textOf) == "Run" && label != null &&
                    args.getOrNull(1)?.type == "func_literal"
                ) {
                    // Dropping the first and last characters strips the quotes, so "adds one"
                    // gives adds_one.
                    val name = file.textOf(label).drop(1).dropLast(1).replace(' ', '_')
                    out += declared(name, TestKind.TEST, owners, node)
                    owners + name
                } else {
                    // Other calls pass owners on, so t.Run calls nested in their arguments are
                    // still reached.
                    owners
                }
            }
            "method_declaration" -> null
            else -> if (owners.isEmpty()) null else owners
        }

    private fun rust(file: ParsedFile, node: SyntaxNode, owners: List<String>, out: MutableList<DeclaredTest>): List<String>? =
        when (node.type) {
            "mod_item" -> {
                // Every module becomes a suite; the final filter drops those without tests.
                val name = nameOf(file, node) ?: return null
                out += declared(name, TestKind.SUITE, owners, node)
                owners + name
            }
            "source_file", "declaration_list" -> {
                // Attributes stand as siblings before the function they mark.
                val attributes = mutableListOf<String>()
                // Attributes collect until the next function, which takes and then clears them;
                // any other named node that is not a comment also clears them, so an attribute
                // marks only the function right after it.
                for (child in node.children) {
                    when {
                        child.type == "attribute_item" ->
                            attributes += child.children.filter { it.type == "attribute" }.map { file.textOf(it) }
                        child.type == "function_item" -> {
                            val name = nameOf(file, child)
                            // Matches a bare test attribute or a path ending in ::test, such as
                            // tokio::test.
                            if (name != null && attributes.any { it == "test" || it.endsWith("::test") }) {
                                out += declared(name, TestKind.TEST, owners, child)
                            }
                            attributes.clear()
                        }
                        child.named && !child.type.endsWith("comment") -> attributes.clear()
                    }
                }
                // Returning owners also lets the stack visit each child: mod_item children descend
                // further, while function_item nodes fall to the else branch and stop.
                owners
            }
            else -> null
        }

    private fun script(file: ParsedFile, node: SyntaxNode, owners: List<String>, out: MutableList<DeclaredTest>): List<String>? {
        // Nodes other than calls pass owners through, so describe, it and test calls are found at
        // any depth inside expressions.
        if (node.type != "call_expression") return owners
        val callee = node.child("function") ?: return owners
        // describe.only, it.skip and the like name the same blocks.
        val base = when {
            callee.type == "identifier" -> file.textOf(callee)
            // A member callee counts only with an identifier object and a property in
            // SCRIPT_MODIFIERS, so describe.only gives describe, while describe.each is left
            // alone.
            callee.type == "member_expression" && callee.child("object")?.type == "identifier" &&
                callee.child("property")?.let(file::textOf) in SCRIPT_MODIFIERS -> file.textOf(callee.child("object")!!)
            else -> return owners
        }
        val label = node.child("arguments")?.firstNamedChild() ?: return owners
        val name = when (label.type) {
            "string" -> file.textOf(label).drop(1).dropLast(1)
            "template_string" -> file.textOf(label).takeIf { label.children.none { it.type == "template_substitution" } }
                ?.drop(1)?.dropLast(1) ?: return owners
            else -> return owners
        }
        // describe extends owners; it and test are leaves, so calls inside them are not searched;
        // other calls such as beforeEach pass owners on.
        return when (base) {
            "describe" -> {
                out += declared(name, TestKind.SUITE, owners, node)
                owners + name
            }
            "it", "test" -> {
                out += declared(name, TestKind.TEST, owners, node)
                null
            }
            else -> owners
        }
    }

    private fun nameOf(file: ParsedFile, node: SyntaxNode): String? {
        val name = node.child("name")
            ?: node.children.firstOrNull { it.type == "simple_identifier" || it.type == "type_identifier" }
            ?: return null
        // Backticks are trimmed, so a Kotlin name written `adds one` gives adds one.
        return file.textOf(name).trim('`')
    }

    private fun declared(name: String, kind: TestKind, owners: List<String>, node: SyntaxNode) =
        DeclaredTest(name, kind, owners, node.startLine, node.endLine)

    private val SUPPORTED = setOf(
        Language.JAVA, Language.KOTLIN, Language.PYTHON, Language.GO, Language.RUST,
        Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX,
    )

    private val JUNIT_TESTS = setOf("Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate")

    /**
     * Matches Test alone or Test followed by a non-lowercase character: TestAdd and Test_x match,
     * but Testify does not.
     */
    private val GO_TEST = Regex("Test([^a-z].*)?")

    private val SCRIPT_MODIFIERS = setOf("only", "skip", "concurrent", "todo")
}
