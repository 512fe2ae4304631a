/*
 * Finds test declarations in source files under a root folder, then turns them into narrowed cargo
 * plans, per-test and per-suite launches, and source locations for reported results. Every public
 * method reads parsed data through declarationsFor. That method resolves a path against the real
 * root and reads and hashes the file. It reuses an indexed snapshot whose hash matches and
 * otherwise parses the file, then caches the result per path string. The same parse records the
 * file's hash and line count in fileHashes, which resolveSource's last fallback needs. That
 * fallback therefore works only after a supported file has been read.
 */
package com.altatix.unittests

import app.coverage.CoverageEnricher
import app.coverage.FrameworkRegistry
import app.coverage.SafeRunner
import app.coverage.SourceReader
import app.coverage.ElementSupport
import com.altatix.runner.toolchain.TestCommand
import com.altatix.sourceparser.Language
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.IndexedTests
import com.altatix.testindexer.TestKind
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import java.nio.file.Files
import java.nio.file.Path

/** Test declarations of files under a root folder, parsed once per file. */
internal class TestDeclarations(
    folder: Path,
    private val indexLookup: (String) -> IndexedTests?,
) {
    /**
     * toRealPath resolves symlinks and fails if the folder does not exist, so construction needs
     * an existing folder. Every containment check below compares resolved file paths against this
     * resolved root.
     */
    private val root = folder.toRealPath()

    /**
     * Keyed by the path string exactly as given, so two spellings of one file are parsed
     * separately. Rejected files are cached as empty lists, so they are not checked again.
     */
    private val declarationCache = mutableMapOf<String, List<Declaration>>()

    // Per-file content hash and line count, recorded when declarations are parsed.
    private val fileHashes = mutableMapOf<String, Pair<String, Int>>()

    /**
     * Narrows a plain `cargo test` plan for a Rust file to that file's module path.
     * Other plans are returned unchanged.
     */
    fun planForFile(
        path: String,
        plan: FileTestPlan,
    ): FileTestPlan {
        // Only the bare plan ["cargo", "test"] for a .rs file is narrowed; any extra argument
        // leaves the plan untouched.
        val profile = plan.profile
        if (profile.toolchain != "cargo" || profile.args != listOf("cargo", "test") ||
            !path.endsWith(".rs")
        ) {
            return plan
        }
        // Empty for crate roots (src/lib.rs, src/main.rs), files under src/bin and files with no
        // enclosing Cargo.toml, none of which can be filtered by module path.
        val modulePath = rustModulePath(path)
        if (modulePath.isEmpty()) return plan
        val tests =
            declarationsFor(path).filter {
                it.test.kind == TestKind.TEST
            }
        if (tests.isEmpty()) return plan
        // Takes the first owner of each test, with null when a test has none. If every test has
        // the same first owner, that owner joins the pattern. A mix of owned and unowned tests
        // yields several distinct values, so no owner is added.
        val owners = tests.map { it.test.owners.firstOrNull() }.distinct()
        // Example: src/net/http.rs with every test inside mod tests gives "net::http::tests",
        // passed below as "net::http::tests::".
        val pattern = (modulePath + listOfNotNull(owners.singleOrNull())).joinToString("::")
        val parts = path.split('/')
        // The index is the number of leading path segments that make up the crate directory, so
        // take(index) yields that directory relative to root.
        val crateRootIndex = findCrateRootIndex(parts) ?: return plan
        val crateRoot = root.resolve(parts.take(crateRootIndex).joinToString("/"))
        val sourceRoot = crateRoot.resolve("src")
        val hasLib = Files.isRegularFile(sourceRoot.resolve("lib.rs"))
        val hasMain = Files.isRegularFile(sourceRoot.resolve("main.rs"))

        // Filter by the file's module path, plus the owner when all tests share one;
        // restrict to the library or binaries when the crate has only one of them.
        return plan.copy(
            scope = "file",
            profile = profile.copy(
                args = profile.args + when {
                    // Example: a crate with src/lib.rs and no src/main.rs runs "cargo test --lib
                    // net::http::tests::".
                    hasLib && !hasMain -> listOf("--lib")
                    hasMain && !hasLib -> listOf("--bins")
                    else -> emptyList()
                } + "$pattern::",
                runScope = "file",
            ),
        )
    }

    /** True when [path] declares at least one runnable unit test. */
    fun hasTests(path: String): Boolean = declarationsFor(path).any { it.test.kind == TestKind.TEST }

    /**
     * Builds per-test and per-suite launches for [path] from the file's [profile].
     * The profile's command selects the framework; its cwd is used for relative paths.
     */
    fun buildLaunches(
        path: String,
        profile: UnitTestProfile,
    ): List<TestLaunch> {
        val command = TestCommand(profile.toolchain, profile.cwd, profile.args)
        // A fresh default registry is built on each call. A command no framework claims yields no
        // launches.
        val framework = FrameworkRegistry.createDefault().findFor(command) ?: return emptyList()
        if (framework.id !in SUPPORTED_FRAMEWORKS) return emptyList()
        val cwd = root.resolve(profile.cwd).normalize()
        val absolute = root.resolve(path).normalize()
        // Paths outside the profile's cwd keep their root-relative form.
        val relativePath = if (absolute.startsWith(cwd)) cwd.relativize(absolute).toString() else path
        // Example: "tests/test_math.py" becomes the module "tests.test_math". The value is
        // computed for every framework but only used by the Python branches.
        val moduleName = relativePath.removeSuffix(".py").replace('/', '.')
        val python = framework.id == "pytest" || framework.id == "unittest"
        val js = framework.id in setOf("vitest", "jest", "node", "playwright")
        // Skips the first two arguments (for example "go test") and takes the last non-flag
        // argument as the target, defaulting to ".".
        val target = command.args.drop(2).lastOrNull { !it.startsWith("-") } ?: "."
        val declarations = declarationsFor(path)

        val methodLaunches =
            declarations
                .filter { it.test.kind == TestKind.TEST }
                .mapNotNull { entry ->
                    val name = entry.name
                    val owners = entry.test.owners
                    val testCase =
                        when (framework.id) {
                            "unittest" -> {
                                TestCase(
                                    qualifiedName(moduleName, owners),
                                    name,
                                    null,
                                    null,
                                    null,
                                    null,
                                    path,
                                    null,
                                    null,
                                    "${qualifiedName(moduleName, owners)}.$name",
                                )
                            }

                            "pytest" -> {
                                TestCase(
                                    qualifiedName(moduleName, owners),
                                    name,
                                    null,
                                    null,
                                    null,
                                    null,
                                    path,
                                    null,
                                    null,
                                    "${qualifiedName(moduleName, owners)}#$name",
                                )
                            }

                            "go" -> {
                                // Go subtests are addressed by joining owners and name with "/",
                                // e.g. owners [TestParse] and name "empty" give "TestParse/empty".
                                val goLeaf = if (owners.isEmpty()) name else (owners + name).joinToString("/")
                                TestCase(
                                    target,
                                    goLeaf,
                                    null,
                                    null,
                                    null,
                                    null,
                                    path,
                                    null,
                                    null,
                                    "${entry.suite}#$goLeaf",
                                )
                            }

                            "cargo" -> {
                                // The cargo identifier is suite::name, or just the name when the
                                // suite is empty, e.g. "net::http::tests::parses".
                                TestCase(
                                    entry.suite,
                                    name,
                                    null,
                                    null,
                                    null,
                                    null,
                                    path,
                                    null,
                                    null,
                                    listOf(entry.suite)
                                        .filter { it.isNotEmpty() }
                                        .plus(name)
                                        .joinToString("::"),
                                )
                            }

                            else -> {
                                // JS frameworks get describe-style names: owners joined with
                                // spaces as the suite, owners plus name as the full title, and the
                                // declaration's first line.
                                if (js) {
                                    TestCase(
                                        entry.test.owners.joinToString(" "),
                                        name,
                                        null,
                                        null,
                                        null,
                                        null,
                                        path,
                                        entry.source.first,
                                        null,
                                        entry.test.owners.plus(name).joinToString(" "),
                                    )
                                } else {
                                    // Every other supported framework, including "jvm", uses the
                                    // computed suite and "suite#name".
                                    TestCase(
                                        entry.suite,
                                        name,
                                        null,
                                        null,
                                        null,
                                        null,
                                        path,
                                        null,
                                        null,
                                        "${entry.suite}#$name",
                                    )
                                }
                            }
                        }
                    // Tests the framework builds no rerun command for produce no launch.
                    framework
                        .rerunArgsFor(command, testCase, root)
                        ?.let { TestLaunch(name, entry.source, it) }
                }
        val classLaunches =
            declarations
                .filter { it.test.kind == TestKind.SUITE }
                .mapNotNull { suite ->
                    val classId =
                        when {
                            // Python class ids include the suite's own name, e.g.
                            // "tests.test_math.TestAdd".
                            python -> qualifiedName(moduleName, suite.test.owners + suite.name)
                            js -> (suite.test.owners + suite.name).joinToString(" ")
                            framework.id == "go" -> (suite.test.owners + suite.name).joinToString("/")
                            else -> suite.suite
                        }
                    framework
                        .classArgsForLine(command, classId, path, suite.source.first, root)
                        // Suites the framework cannot launch as a class are skipped.
                        ?.let { TestLaunch(suite.name, suite.source, it, scope = "class") }
                }
        // sortedWith is stable, so launches that compare equal under LaunchOrder keep classes
        // ahead of methods.
        return (classLaunches + methodLaunches).sortedWith(LaunchOrder())
    }

    /**
     * Resolves a reported test case to the source of its declaration in [path].
     * Returns null when the file lies outside the root or changed after [modifiedBefore].
     */
    fun resolveSource(
        testCase: TestCase,
        path: String,
        modifiedBefore: Long,
    ): TestSource? {
        // toRealPath fails for missing files, which becomes null here.
        val real = runCatching { root.resolve(path).toRealPath() }.getOrNull() ?: return null
        if (
            !real.startsWith(root) ||
            !Files.isRegularFile(real) ||
            Files.getLastModifiedTime(real).toMillis() > modifiedBefore
        ) {
            return null
        }

        // Strips parameter and signature suffixes, e.g. "test_add[1-2]" and "testAdd(int)" both
        // become their bare names.
        val label = testCase.name.substringBefore('(').substringBefore('[')
        val candidates =
            declarationsFor(path).filter { it.test.kind == TestKind.TEST && it.name == label }
        // For "::"-qualified or Rust suites only exact suite equality or the line may match.
        // Matching by owner alone could pick a same-named module elsewhere in the crate.
        val qualifiedSuite = testCase.suite.contains("::") || path.endsWith(".rs")
        // Reduces a dotted or nested class name to its innermost part, e.g. "com.x.Outer$Inner"
        // becomes "Inner".
        val suiteOwner = testCase.suite.substringAfterLast('.').substringAfterLast('$')
        val matches =
            candidates.filter { candidate ->
                candidate.suite == testCase.suite ||
                    (!qualifiedSuite && candidate.owner == suiteOwner) ||
                    candidate.source.first == testCase.line
            }
        // A single declaration matching by suite, owner or line wins.
        matches.singleOrNull()?.let { return it.source }
        // Otherwise accept the only declaration with this name when the file is the reported one
        // or a Go test file.
        val goFallback =
            candidates.singleOrNull()
                ?.takeIf { testCase.file == path || path.endsWith("_test.go") }
                ?.source
        if (goFallback != null) return goFallback

        // Last resort: the reported line of a non-failed case in this file, if within the file.
        val (hash, lines) = fileHashes[path] ?: return null
        val line = testCase.line ?: return null
        return if (
            testCase.file == path &&
            testCase.status != CaseStatus.FAILED &&
            line in 1..lines
        ) {
            TestSource(path, hash, line, line)
        } else {
            null
        }
    }

    /**
     * Declarations in [path], parsed once and cached. Empty for files outside the root,
     * non-regular or too large files, and unsupported languages.
     */
    private fun declarationsFor(path: String): List<Declaration> {
        // A cache hit returns earlier results, empty ones included, without touching the file
        // again.
        declarationCache[path]?.let { return it }
        val real = runCatching { root.resolve(path).toRealPath() }.getOrNull()
        val result =
            if (
                real == null ||
                !real.startsWith(root) ||
                !Files.isRegularFile(real) ||
                Files.size(real) > PARSE_LIMIT_BYTES
            ) {
                emptyList()
            } else {
                val language =
                    Language.detect(path) { "" }?.takeIf { ElementSupport.supports(it) }
                if (language == null) {
                    emptyList()
                } else {
                    val bytes = Files.readAllBytes(real)
                    val hash = CoverageEnricher.sha256Hex(bytes)
                    // The count is newlines plus one: "a\nb" counts 2 lines and "a\nb\n" counts 3.
                    val lines = bytes.count { it == '\n'.code.toByte() } + 1
                    // Recorded before the index check, so indexed files also get a hash entry for
                    // resolveSource.
                    fileHashes[path] = Pair(hash, lines)
                    val indexed =
                        indexLookup(path)?.takeIf { it.hash.isNotEmpty() && hash.startsWith(it.hash) }
                    val extracted =
                        indexed?.let { snapshot ->
                            snapshot.pkg to
                                snapshot.tests
                        } ?: parseTests(path, language, bytes)
                    val pkg = extracted.first
                    val tests = extracted.second
                    // For crate root files this is an empty list, not null, so their suites still
                    // use the "::" form.
                    val rustPath = if (language == Language.RUST) rustModulePath(path) else null
                    tests.map { test ->
                        val qualifiedName =
                            test.owners.plus(
                                listOfNotNull(if (test.kind == TestKind.SUITE) test.name else null),
                            )
                        // Suites include the declaration's own name when it is itself a suite.
                        // Example for Rust: a test in mod tests of src/net/http.rs gives
                        // "net::http::tests". Otherwise, pkg "com.x" with owners [Outer, Inner]
                        // gives "com.x.Outer$Inner". A blank package with no owners contributes
                        // nothing.
                        val suite =
                            if (rustPath != null) {
                                (rustPath + qualifiedName).joinToString("::")
                            } else {
                                listOfNotNull(
                                    pkg?.takeIf { it.isNotBlank() },
                                    qualifiedName.joinToString("$").takeIf { it.isNotEmpty() },
                                ).joinToString(".")
                            }
                        // The source range spans the declaration from its first to its last line,
                        // tagged with the hash of the bytes read.
                        Declaration(test, suite, TestSource(path, hash, test.first, test.last))
                    }
                }
            }
        declarationCache[path] = result
        return result
    }

    private fun parseTests(
        name: String,
        language: Language,
        bytes: ByteArray,
    ): Pair<String?, List<DeclaredTest>> {
        // Filled by the parse callback, and only for a file reported in the requested language. If
        // the callback never fires, the result stays empty.
        var parsed: List<DeclaredTest> = emptyList()
        val source =
            SafeRunner.call {
                SourceReader.parse(name, language, String(bytes, Charsets.UTF_8)) { given, file ->
                    if (given == language) parsed = ElementSupport.declaredTests(language, file)
                }
            }
        // The package comes from the parsed source and is paired with whatever tests the callback
        // collected.
        return source.pkg to parsed
    }

    /**
     * Maps a crate file to its module path: "app/src/net/http.rs" gives [net, http],
     * "app/src/net/mod.rs" gives [net], and "app/src/lib.rs" or anything under src/bin gives an
     * empty list.
     */
    private fun rustModulePath(path: String): List<String> {
        val parts = path.split('/')
        val crateRoot = findCrateRootIndex(parts) ?: return emptyList()
        val source = parts.drop(crateRoot)
        // Only files under the crate's src folder count; files in tests, benches or examples have
        // no module path here.
        if (source.firstOrNull() != "src" || source.getOrNull(1) == "bin") return emptyList()
        val relative = source.drop(1).toMutableList()
        val fileName = relative.removeLastOrNull() ?: return emptyList()
        val stem = fileName.removeSuffix(".rs")
        if (relative.isEmpty() && stem in setOf("lib", "main")) return emptyList()
        return if (stem == "mod") relative else relative + stem
    }

    /**
     * Scans prefixes from longest to shortest, so the nearest enclosing Cargo.toml wins. The
     * file's own name is never part of a prefix, and index 0 checks the root itself.
     */
    private fun findCrateRootIndex(parts: List<String>): Int? {
        for (index in parts.indices.reversed()) {
            if (Files.isRegularFile(
                    root.resolve(parts.take(index).joinToString("/")).resolve("Cargo.toml"),
                )
            ) {
                return index
            }
        }
        return null
    }

    /**
     * Example: base "tests.test_math" with owners [TestAdd, Inner] gives
     * "tests.test_math.TestAdd.Inner"; with no owners it returns the base alone.
     */
    private fun qualifiedName(
        base: String,
        owners: List<String>,
    ): String = if (owners.isEmpty()) base else "$base.${owners.joinToString(".")}"

    /**
     * Pairs a declared test with its computed suite string and its hashed source range.
     */
    private data class Declaration(
        val test: DeclaredTest,
        val suite: String,
        val source: TestSource,
    ) {
        val name: String get() = test.name

        /**
         * The innermost owner, or empty when the test has none. resolveSource compares it with the
         * reported suite's last segment.
         */
        val owner: String get() = test.owners.lastOrNull().orEmpty()
    }

    private companion object {
        /** Frameworks for which launches are built. */
        private val SUPPORTED_FRAMEWORKS: Set<String> = setOf(
            "jvm", "pytest", "unittest", "go", "cargo",
            "vitest", "jest", "node", "playwright",
        )

        /** Files larger than this are not parsed. */
        private const val PARSE_LIMIT_BYTES = 2_000_000L
    }
}
