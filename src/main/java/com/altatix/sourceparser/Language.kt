package com.altatix.sourceparser

/** A source language; [id] is the name of its tree-sitter grammar. */
enum class Language(val id: String) {
    JAVA("java"),
    KOTLIN("kotlin"),
    PYTHON("python"),
    GO("go"),
    RUST("rust"),
    JAVASCRIPT("javascript"),
    TYPESCRIPT("typescript"),
    TSX("tsx"),
    RUBY("ruby"),
    LUA("lua"),
    SWIFT("swift"),
    C("c"),
    CPP("cpp"),
    CSHARP("c_sharp"),
    HTML("html"),
    CSS("css"),
    JSON("json"),
    MARKDOWN("markdown"),
    YAML("yaml"),
    ;

    companion object {
        /** Languages of documents rather than code. */
        val MARKUP: Set<Language> = setOf(HTML, CSS, JSON, MARKDOWN, YAML)

        private val BY_EXTENSION = mapOf(
            "java" to JAVA,
            "kt" to KOTLIN, "kts" to KOTLIN,
            "py" to PYTHON, "pyi" to PYTHON,
            "go" to GO,
            "rs" to RUST,
            "js" to JAVASCRIPT, "mjs" to JAVASCRIPT, "cjs" to JAVASCRIPT, "jsx" to JAVASCRIPT,
            "ts" to TYPESCRIPT, "mts" to TYPESCRIPT, "cts" to TYPESCRIPT,
            "tsx" to TSX,
            "rb" to RUBY,
            "lua" to LUA,
            "swift" to SWIFT,
            "c" to C, "h" to C,
            "cc" to CPP, "cpp" to CPP, "cxx" to CPP, "hh" to CPP, "hpp" to CPP, "hxx" to CPP,
            "cs" to CSHARP,
            "html" to HTML, "htm" to HTML,
            "css" to CSS,
            "json" to JSON,
            "md" to MARKDOWN, "markdown" to MARKDOWN,
            "yaml" to YAML, "yml" to YAML,
        )

        private val BY_INTERPRETER = mapOf(
            "python" to PYTHON,
            "node" to JAVASCRIPT, "nodejs" to JAVASCRIPT,
            "ts-node" to TYPESCRIPT,
            "ruby" to RUBY,
            "lua" to LUA,
        )

        /**
         * The language of [path] by its extension; a file without a known extension is read by
         * the shebang of its [firstLine] (`#!/usr/bin/env python3` gives PYTHON).
         */
        fun detect(path: String, firstLine: () -> String): Language? {
            val name = path.substringAfterLast('/')
            if ('.' in name) BY_EXTENSION[name.substringAfterLast('.').lowercase()]?.let { return it }
            val line = firstLine()
            if (!line.startsWith("#!")) return null
            val words = line.removePrefix("#!").trim().split(Regex("\\s+"))
            // With env, the interpreter is the first word after env's own options.
            val program =
                if (words.first().substringAfterLast('/') == "env") {
                    words.drop(1).firstOrNull { !it.startsWith("-") } ?: return null
                } else {
                    words.first()
                }
            // python3.12 and python3 name python.
            return BY_INTERPRETER[program.substringAfterLast('/').trimEnd { it.isDigit() || it == '.' }]
        }
    }
}
