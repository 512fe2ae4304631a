/*
 * Turns one source file into an outline of its package, its declarations and its calls, across
 * many languages, by matching tree-sitter node types and field names collected in shared sets.
 * parse runs TreeParser, hands the tree to the caller's callback, then reads the package header,
 * walks the tree for symbols, and walks it again for variable types and calls. Each call's
 * receiver type comes from declaredTypes, a per-file map from variable name to the type the file
 * declares or constructs for it, so a receiver resolves only when its variable is declared or
 * assigned in the same file. No state is kept between calls.
 */
package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall

/** What one source file declares and calls. */
data class SourceOutline(val pkg: String?, val symbols: List<SourceSymbol>, val calls: List<ParsedCall>)

/**
 * A declaration of a source file: [owner] is the enclosing type's name or "", [signature] the first
 * line of the declaration's head, trimmed.
 */
data class SourceSymbol(
    val name: String,
    val kind: String,
    val owner: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
)

/** Reads declarations and calls out of source files with the tree-sitter grammars. */
object SourceReader {

    /**
     * Parses [text] of the file at [path]; [onParsed] receives the tree. A language without a
     * grammar gives an empty outline and no callback.
     */
    fun parse(
        path: String,
        language: Language,
        text: String,
        onParsed: (Language, ParsedFile) -> Unit,
    ): SourceOutline {
        // This check comes first because TreeParser.parse throws for an id without a grammar; here
        // that case becomes an empty outline with a null package.
        if (!TreeParser.hasGrammar(language.id)) return SourceOutline(null, emptyList(), emptyList())
        val file = TreeParser.parse(language.id, text)
        // The callback gets the tree before packageOf, symbolsOf and extractCalls read it.
        onParsed(language, file)
        return SourceOutline(packageOf(language, file), symbolsOf(file), extractCalls(language, file))
    }

    /** Every call and constructor call of [file], in source order. */
    fun extractCalls(language: Language, file: ParsedFile): List<ParsedCall> {
        // Types are gathered over the whole file first, so a call can pick up the type of a
        // variable declared further down.
        val types = declaredTypes(language, file)
        return preorder(file.root).mapNotNull { node ->
            callOf(language, file, node)?.let { call ->
                val key = call.receiver?.let(::variableKey)
                // The receiver is keyed the way its variable would be, so receiver `this.w` looks
                // up `w`; a receiver with no entry gets a null receiverType.
                if (key != null) call.copy(receiverType = types[key]) else call
            }
        }
    }

    /**
     * Only Java, Kotlin and Go headers are read, and the header must be a direct child of the root
     * whose first named child holds the name.
     */
    private fun packageOf(language: Language, file: ParsedFile): String? {
        val header = when (language) {
            Language.JAVA -> "package_declaration"
            Language.KOTLIN -> "package_header"
            Language.GO -> "package_clause"
            else -> return null
        }
        val node = file.root.children.firstOrNull { it.type == header }?.firstNamedChild() ?: return null
        // Whitespace is dropped so a name spread over lines or spaced as `a . b` still reads as
        // `a.b`.
        return file.textOf(node).filterNot { it.isWhitespace() }
    }

    /**
     * A depth-first walk with an explicit stack of node and owner pairs; the owner is the
     * innermost enclosing type's name, or "" at top level, and passes down to every node beneath.
     */
    private fun symbolsOf(file: ParsedFile): List<SourceSymbol> {
        val out = mutableListOf<SourceSymbol>()
        val stack = ArrayDeque<Pair<SyntaxNode, String>>()
        stack.addLast(file.root to "")
        while (stack.isNotEmpty()) {
            val (node, owner) = stack.removeLast()
            var inner = owner
            // The root never counts as a declaration, and anonymous nodes such as keywords are
            // skipped, though their children are still walked.
            if (node.named && node !== file.root) {
                val kind = typeKind(node, file)
                if (kind != null) {
                    nameNode(node)?.let { name ->
                        out += symbol(file, node, name, kind, owner)
                        // A type is recorded under its enclosing owner, and only its descendants
                        // take its name as owner; a type whose name cannot be found leaves the
                        // owner unchanged.
                        inner = plainName(file.textOf(name))
                    }
                } else if (node.type in FUNCTION_DECLARATIONS) {
                    val name = nameNode(node)
                    if (name != null) {
                        // A Go receiver or a C++ `Type::` prefix outranks nesting, so `void
                        // Foo::bar()` at top level is still a method owned by `Foo`.
                        val declaredOwner = declaredOwner(node, file) ?: owner
                        val kind = if (declaredOwner.isEmpty()) "function" else "method"
                        out += symbol(file, node, name, kind, declaredOwner)
                    }
                } else if (node.type == "variable_declarator" && node.child("value")?.type in FUNCTION_VALUES) {
                    // A function held in a variable, as in `const run = () => {}`, takes the
                    // declarator's name and the same function-or-method rule.
                    val name = node.child("name")
                    if (name != null) {
                        out += symbol(file, node, name, if (owner.isEmpty()) "function" else "method", owner)
                    }
                } else if (node.type == "impl_item") {
                    // A Rust `impl` block declares nothing itself but makes its type, `Foo` for
                    // `impl Foo`, the owner of the functions inside; without a type name the owner
                    // stays.
                    node.child("type")?.let { inner = typeName(file, it) ?: owner }
                }
            }
            // Children are pushed last first so they pop in source order.
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i] to inner)
        }
        // The sort is stable, so symbols starting on one line keep walk order, an outer type ahead
        // of what it contains.
        return out.sortedBy { it.startLine }
    }

    /** The symbol kind of a type declaration, or null when [node] declares no type. */
    private fun typeKind(node: SyntaxNode, file: ParsedFile): String? {
        // Go's `type Foo struct {...}` is a type_spec whose kind comes from the type it names; any
        // other named type is a plain "type".
        if (node.type == "type_spec") {
            return when (node.child("type")?.type) {
                "struct_type" -> "struct"
                "interface_type" -> "interface"
                else -> "type"
            }
        }
        // A C/C++ struct or class without a body only names the type.
        if (node.type in SPECIFIERS && node.child("body") == null) return null
        // For a class_declaration the keyword check runs before the table lookup, which would call
        // every such node a class.
        if (node.type == "class_declaration") {
            // Kotlin and Swift tell the kind by keyword: `interface`, `enum class`, `struct`.
            val words = node.children.filter { !it.named }.map { it.type } +
                node.children.filter { it.type == "modifiers" }.flatMap { m -> m.children.map { file.textOf(it) } }
            // The words are the anonymous child tokens plus the text of each child of a modifiers
            // node, so Kotlin's `enum class` counts through its modifier; the first CLASS_KEYWORDS
            // entry present decides.
            CLASS_KEYWORDS.firstOrNull { it in words }?.let { return it }
        }
        return TYPE_DECLARATIONS[node.type]
    }

    /**
     * Tries the name field's right-most name, then the nested declarator fields, then the first
     * direct child whose type is a name; null when all three fail.
     */
    private fun nameNode(node: SyntaxNode): SyntaxNode? {
        node.child("name")?.let { return lastName(it) }
        // C and C++ functions name themselves inside nested declarators.
        var declarator = node.child("declarator")
        while (declarator != null) {
            // A qualified declarator such as `Foo::bar` yields its right-most name, `bar`.
            if (declarator.type in NAME_TYPES || declarator.type == "qualified_identifier") return lastName(declarator)
            declarator = declarator.child("declarator")
        }
        return node.children.firstOrNull { it.type in NAME_TYPES }
    }

    /** The owner a declaration names itself: a Go method's receiver type, C++ `Type::method`. */
    private fun declaredOwner(node: SyntaxNode, file: ParsedFile): String? {
        // For `func (s *Server) Run()` this gives `Server`, the first type_identifier under the
        // receiver, with the pointer ignored.
        node.child("receiver")?.descendants()?.firstOrNull { it.type == "type_identifier" }
            ?.let { return file.textOf(it) }
        var declarator = node.child("declarator")
        while (declarator != null) {
            if (declarator.type == "qualified_identifier") {
                return declarator.child("scope")?.let { file.textOf(it) }
            }
            declarator = declarator.child("declarator")
        }
        // Null makes symbolsOf fall back on the enclosing owner.
        return null
    }

    private fun symbol(
        file: ParsedFile,
        node: SyntaxNode,
        name: SyntaxNode,
        kind: String,
        owner: String,
    ): SourceSymbol {
        // The head runs from the declaration's start to its body, or to its end when no body is
        // found, so annotations above the name belong to it.
        val body = node.child("body") ?: node.children.firstOrNull { it.type in BODY_TYPES }
        val head = file.source.substring(node.startOffset(), body?.startOffset() ?: node.endOffset()).lines()
        // The line is chosen by the name's distance from the declaration's first line, so with
        // `@Override` on the line above, index 1 picks the line holding the name; trailing `{`,
        // `:`, spaces and `=` go, turning `def run(self):` into `def run(self)`.
        val signature = head[(name.startLine - node.startLine).coerceIn(0, head.size - 1)]
            .trim().trimEnd('{', ':', ' ', '=')
        return SourceSymbol(plainName(file.textOf(name)), kind, owner, node.startLine, node.endLine, signature)
    }

    /**
     * The result never carries a receiverType; extractCalls fills it in.
     */
    private fun callOf(language: Language, file: ParsedFile, node: SyntaxNode): ParsedCall? {
        if (node.type in CONSTRUCTIONS) {
            val type = node.child("type") ?: node.child("constructor") ?: node.child("name") ?: return null
            val name = typeNameNode(type) ?: return null
            // A construction has no receiver and is named by its simple type, so `new
            // java.util.ArrayList<>()` gives `ArrayList`.
            return ParsedCall(file.textOf(name), null, node.startLine, name.startLine, name.column, true, null)
        }
        if (node.type !in CALLS) return null
        var receiver: SyntaxNode? = node.child("object") ?: node.child("receiver")
        var name: SyntaxNode? = node.child("name") ?: node.child("method")
        if (name == null) {
            val callee = node.child("function") ?: node.firstNamedChild() ?: return null
            if (callee.type in NAME_TYPES) {
                name = callee
            } else if (callee.type in MEMBER_TYPES) {
                // A member callee splits into its first named part as receiver and the right-most
                // name of its last part: `a.b.run()` gives receiver `a.b` and name `run`.
                val parts = callee.children.filter { it.named }
                receiver = parts.first()
                name = lastName(parts.last())
            }
        }
        // Rejected when no plain name was found, as for `f()()`, or when a member callee had one
        // named part, which makes receiver and name the same node.
        if (name == null || name.type !in NAME_TYPES || name === receiver) return null
        val text = file.textOf(name)
        // Kotlin, Python and Swift construct without `new`: `Widget()`.
        val constructs = language in CALL_CONSTRUCTS && text.first().isUpperCase()
        return ParsedCall(
            text,
            receiver?.let { file.textOf(it) },
            node.startLine,
            name.startLine,
            name.column,
            constructs,
            null,
        )
    }

    /** The types of variables as the file declares or constructs them, keyed by variable name. */
    private fun declaredTypes(language: Language, file: ParsedFile): Map<String, String> {
        // putIfAbsent keeps the first entry per variable in preorder, so a declaration node,
        // visited before its own declarators, wins over them.
        val types = HashMap<String, String>()
        fun note(target: SyntaxNode?, type: String?) {
            if (target != null && type != null) types.putIfAbsent(variableKey(file.textOf(target)), type)
        }
        for (node in preorder(file.root)) {
            when (node.type) {
                // Java and C#: the type stands on the declaration, the names on its declarators.
                "local_variable_declaration", "field_declaration", "variable_declaration", "declaration" -> {
                    // A written type beats the value's type; `var` gives null, so `var w = new
                    // Widget()` records `Widget` from the value.
                    val declared = node.child("type")?.let { typeName(file, it) }
                    for (d in node.children.filter { it.field() == "declarator" || it.type == "variable_declarator" }) {
                        val value = d.child("value") ?: d.children.firstOrNull { it.type in CONSTRUCTIONS }
                        note(d.child("declarator") ?: d.child("name"), declared ?: valueType(language, file, value))
                    }
                }
                "variable_declarator" ->
                    note(node.child("name"), typeName(file, node.child("type")) ?: valueType(language, file, node.child("value")))
                "property_declaration" -> {
                    val variable = node.children.firstOrNull { it.type == "variable_declaration" }
                    // Kotlin keeps the name and any written type in a variable_declaration child;
                    // otherwise the first name under the name field is the target, and without a
                    // value field the last direct call child, as in `val w = Widget()`, is the
                    // value.
                    val target = variable?.children?.firstOrNull { it.type in NAME_TYPES }
                        ?: node.child("name")?.descendants()?.firstOrNull { it.type in NAME_TYPES }
                    val declared = variable?.children?.firstOrNull { it.type == "user_type" }?.let { typeName(file, it) }
                    val value = node.child("value") ?: node.children.lastOrNull { it.type in CALLS }
                    note(target, declared ?: valueType(language, file, value))
                }
                "assignment", "let_declaration", "var_spec" -> {
                    // The target keeps any prefix for variableKey to strip: Python's `self.w =
                    // Widget()` records `w` as `Widget`.
                    val target = node.child("left") ?: node.child("pattern") ?: node.child("name")
                    val value = node.child("right") ?: node.child("value")
                    note(target, typeName(file, node.child("type")) ?: valueType(language, file, value))
                }
                "short_var_declaration" -> {
                    val left = node.child("left")?.children?.filter { it.named }.orEmpty()
                    val right = node.child("right")?.children?.filter { it.named }.orEmpty()
                    // Names and values pair by position, so `a, b := Foo{}, &Bar{}` gives `a` to
                    // `Foo` and `b` to `Bar`; zip stops at the shorter side, so `v, err := f()`
                    // only tries `v` with `f()`, which constructs nothing.
                    left.zip(right).forEach { (l, r) -> note(l, valueType(language, file, r)) }
                }
            }
        }
        return types
    }

    /** The type a value expression constructs: `new Foo()`, `Foo()`, `&Foo{}`, `Foo::new()`. */
    private fun valueType(language: Language, file: ParsedFile, value: SyntaxNode?): String? {
        if (value == null) return null
        // A leading operator, as in `&Foo{}`, is unwrapped to the operand beneath.
        if (value.type in listOf("unary_expression", "reference_expression")) {
            return valueType(language, file, value.child("operand") ?: value.child("value"))
        }
        val call = callOf(language, file, value) ?: return null
        if (call.constructs) return call.name
        val receiver = call.receiver ?: return null
        // A call named `new` on a capitalized receiver constructs that receiver:
        // `Outer::Inner::new()` gives `Inner`, the text after the last colon.
        return if (call.name == "new" && receiver.first().isUpperCase()) receiver.substringAfterLast(':') else null
    }

    /** The simple name of a type: `List` for `java.util.List<String>`, `Foo` for `*Foo`; null for `var`. */
    private fun typeName(file: ParsedFile, type: SyntaxNode?): String? {
        val name = type?.let(::typeNameNode) ?: return null
        return file.textOf(name).takeIf { it != "var" }
    }

    /**
     * Descends into a generic's base type, else the name field, else the last named child that is
     * not a type-argument list, so `Map<K, V>` never yields `V`; null when the descent runs out of
     * children.
     */
    private fun typeNameNode(type: SyntaxNode): SyntaxNode? {
        if (type.type in NAME_TYPES) return type
        val next = if ("generic" in type.type) {
            type.child("type") ?: type.firstNamedChild()
        } else {
            type.child("name") ?: type.children.lastOrNull { it.named && it.type !in TYPE_ARGUMENTS }
        }
        return next?.let(::typeNameNode)
    }

    /** The right-most name under [node], such as `run` of Kotlin's `.run` suffix. */
    private fun lastName(node: SyntaxNode): SyntaxNode? {
        if (node.type in NAME_TYPES) return node
        // Children are searched right to left, depth first, and the first name found wins.
        for (i in node.children.indices.reversed()) lastName(node.children[i])?.let { return it }
        return null
    }

    /** `this.w`, `self.w` and `@w` all name the variable `w`. */
    private fun variableKey(text: String): String =
        text.removePrefix("this.").removePrefix("self.").removePrefix("@")

    /**
     * `Foo::bar` gives `bar`, and Kotlin's backticks around a name are dropped.
     */
    private fun plainName(text: String): String = text.trim('`').substringAfterLast("::")

    /**
     * descendants leaves out the node itself, so the root is added in front.
     */
    private fun preorder(root: SyntaxNode): List<SyntaxNode> = listOf(root) + root.descendants()

    /**
     * Every name, member split and type descent bottoms out in one of these node types.
     */
    private val NAME_TYPES = setOf(
        "identifier", "simple_identifier", "type_identifier", "field_identifier",
        "property_identifier", "constant", "package_identifier",
    )

    private val CALLS = setOf("call_expression", "method_invocation", "call", "invocation_expression")

    private val CONSTRUCTIONS = setOf(
        "object_creation_expression", "new_expression", "composite_literal", "struct_expression",
    )

    /**
     * Callee shapes that join a receiver and a member, such as `a.b` and `a::b`.
     */
    private val MEMBER_TYPES = setOf(
        "member_expression", "attribute", "selector_expression", "field_expression",
        "navigation_expression", "member_access_expression", "scoped_identifier", "qualified_identifier",
        "scope_resolution",
    )

    private val CALL_CONSTRUCTS = setOf(Language.KOTLIN, Language.PYTHON, Language.SWIFT)

    private val TYPE_ARGUMENTS = setOf("type_arguments", "type_argument_list", "template_argument_list")

    private val TYPE_DECLARATIONS = mapOf(
        "class_declaration" to "class",
        "abstract_class_declaration" to "class",
        "class_definition" to "class",
        "class_specifier" to "class",
        "class" to "class",
        "interface_declaration" to "interface",
        "protocol_declaration" to "interface",
        "trait_item" to "trait",
        "enum_declaration" to "enum",
        "enum_item" to "enum",
        "enum_specifier" to "enum",
        "record_declaration" to "record",
        "struct_declaration" to "struct",
        "struct_item" to "struct",
        "struct_specifier" to "struct",
        "object_declaration" to "object",
        "module" to "module",
    )

    /**
     * These count as type declarations only when they have a body.
     */
    private val SPECIFIERS = setOf("class_specifier", "struct_specifier", "enum_specifier")

    /**
     * Order matters: typeKind takes the first of these present among a declaration's words.
     */
    private val CLASS_KEYWORDS = listOf("interface", "enum", "struct", "extension")

    private val FUNCTION_DECLARATIONS = setOf(
        "function_declaration", "function_definition", "function_item", "method_declaration",
        "method_definition", "constructor_declaration", "method", "singleton_method",
        "generator_function_declaration",
    )

    private val FUNCTION_VALUES = setOf("arrow_function", "function_expression", "function")

    private val BODY_TYPES = setOf(
        "class_body", "function_body", "block", "enum_class_body", "declaration_list",
        "field_declaration_list", "compound_statement", "statement_block",
    )
}
