/*
 * Covers how the detector finds run profiles in a workspace and how test paths are recognised. The
 * helper writes files to disk and hands the detector a workspace view listing them, except files
 * under a build/ folder, which exist on disk but stay unlisted. Each profile is reduced to name,
 * working folder, joined arguments and toolchain, then compared as a set so detection order does
 * not matter. Cases cover a mixed workspace, the choice between pytest and unittest, Gradle
 * modules and package.json scripts, the conditions for a CTest profile, and path examples on both
 * sides.
 */
package app.coverage

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ProfileDetectionTest {
    @TempDir
    lateinit var root: Path

    /** Writes the files and detects on them; files under a build/ folder are on disk only, unlisted. */
    private fun detect(vararg files: Pair<String, String>): Set<List<String>> {
        files.forEach { (path, text) -> root.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
        // Only listed paths reach the view; build/ files are found on disk alone, which the CTest
        // cases depend on.
        val listed = files.map { it.first }.filterNot { "build/" in it }
        // Profiles become [name, cwd, args, toolchain] lists collected into a set, so duplicates
        // collapse and order is ignored.
        return TestProfileDetector().detectProfiles(WorkspaceView(root, listed))
            .map { listOf(it.name, it.cwd, it.args.joinToString(" "), it.toolchain) }
            .toSet()
    }

    @Test
    fun `detects one profile per project of a mixed workspace`() {
        val profiles = detect(
            "java/pom.xml" to "<project/>",
            "java/src/test/java/app/AppTest.java" to "class AppTest {}",
            "java/src/main/java/app/App.java" to "class App {}",
            "web/package.json" to """{"scripts": {"build": "tsc", "test": "vitest run"}}""",
            "web/src/a.test.ts" to "",
            "rust/Cargo.toml" to "[package]",
            "rust/src/lib.rs" to "",
            "go/go.mod" to "module example.com/x",
            "go/x_test.go" to "package x",
            "py/pyproject.toml" to "[tool.pytest.ini_options]",
            "py/tests/test_a.py" to "",
            "cpp/CMakeLists.txt" to "project(x)\nenable_testing()\n",
            "cpp/build/CTestTestfile.cmake" to "",
        )
        // One profile per project folder; the CTest profile runs in the generated cpp/build folder
        // rather than cpp, and its {out} token stays unexpanded in the arguments.
        assertEquals(
            setOf(
                listOf("maven · java", "java", "mvn test", "maven"),
                listOf("Vitest · web", "web", "npx vitest run", "node"),
                listOf("Rust · rust", "rust", "cargo test", "cargo"),
                listOf("Go · go", "go", "go test ./...", "go"),
                listOf("python · py", "py", "python3 -m pytest", "python"),
                listOf("CTest · cpp/build", "cpp/build", "ctest --output-junit {out}/cases.xml", "custom"),
            ),
            profiles,
        )
    }

    @Test
    fun `python projects run pytest only where they use it`() {
        // Only pytest evidence selects pytest: a pytest line in requirements-dev.txt, a
        // conftest.py or a pytest.ini. A setup.py whose text merely contains 'pytest' inside a
        // name, and a bare test file at the root, fall back to unittest.
        val python = detect(
            "req/requirements.txt" to "requests\n",
            "req/requirements-dev.txt" to "pytest==8.3\n",
            "req/tests/test_a.py" to "",
            "conf/setup.cfg" to "[metadata]\nname = conf\n",
            "conf/tests/conftest.py" to "",
            "conf/tests/test_b.py" to "",
            "ini/pytest.ini" to "[pytest]\n",
            "ini/test_c.py" to "",
            "plain/setup.py" to "from setuptools import setup\nsetup(name='pytestify')\n",
            "plain/tests/test_d.py" to "",
            "test_top.py" to "",
        ).filter { it[3] == "python" }.map { it[1] + ": " + it[2] }.toSet()
        // The root-level test_top.py gives a profile whose working folder is '.'.
        assertEquals(
            setOf(
                "req: python3 -m pytest",
                "conf: python3 -m pytest",
                "ini: python3 -m pytest",
                "plain: python3 -m unittest",
                ".: python3 -m unittest",
            ),
            python,
        )
    }

    @Test
    fun `gradle modules run from the build root and package scripts by their own words`() {
        // With a settings file and gradlew at the root, each module runs from the root through
        // ./gradlew with its own :module:test task, whether its build script is Kotlin or Groovy.
        val profiles = detect(
            "settings.gradle.kts" to "include(\"app\")",
            "gradlew" to "",
            "app/build.gradle.kts" to "",
            "app/src/test/kotlin/AppTest.kt" to "",
            "lib/build.gradle" to "",
            "lib/src/test/java/LibTest.java" to "",
            "ui/package.json" to """{"scripts": {"test": "jest --ci", "test:e2e": "npx playwright test", "lint": "eslint ."}}""",
        ).map { it.take(3) }.toSet()
        // Scripts give one profile per recognised runner: 'jest --ci' runs through npx with its
        // flag kept, 'test:e2e' gives a Playwright profile, and the lint script gives none.
        assertEquals(
            setOf(
                listOf("gradle · . · :app:test", ".", "./gradlew :app:test"),
                listOf("gradle · . · :lib:test", ".", "./gradlew :lib:test"),
                listOf("Jest · ui", "ui", "npx jest --ci"),
                listOf("Playwright · ui", "ui", "npx playwright test"),
            ),
            profiles,
        )
    }

    @Test
    fun `ctest profiles need a test project and a generated build folder`() {
        // Neither folder qualifies: configured has a build folder but only a commented-out
        // enable_testing(), and unbuilt enables testing but has no generated CTestTestfile.cmake.
        val profiles = detect(
            "configured/CMakeLists.txt" to "add_executable(a a.c)\n# enable_testing()\n",
            "configured/build/CTestTestfile.cmake" to "",
            "unbuilt/CMakeLists.txt" to "enable_testing()\nadd_test(NAME a COMMAND a)\n",
        )
        // The set is the failure message, so any unexpected profile shows in the output.
        assertTrue(profiles.isEmpty(), "$profiles")
    }

    @Test
    fun `test paths follow the usual conventions`() {
        // Conventions covered: a src/test folder, Test or Tests suffixes, a test_ prefix or _test
        // suffix, .test and .spec infixes, and __tests__, tests and spec folders.
        val tests = listOf(
            "core/src/test/java/a/Util.java", "src/FooTest.kt", "Sources/BarTests.swift", "test_api.py",
            "pkg/api_test.py", "pkg/server_test.go", "web/a.test.tsx", "web/b.spec.js", "web/__tests__/c.js",
            "crate/tests/it.rs", "tests/helpers.py", "spec/model_spec.rb",
        )
        // Near misses: 'test' inside a word (Contest, latest, attest), a Test prefix (Testing,
        // TestUtils), a test.config file and a testing docs folder.
        val sources = listOf(
            "src/main/java/a/Contest.java", "src/Testing.kt", "latest.py", "contest.go", "web/attest.ts",
            "web/test.config.js", "docs/testing/guide.md", "src/TestUtils.java",
        )
        // Comparing the filtered list with the whole list reports every path that failed to match,
        // not just the first.
        assertEquals(tests, tests.filter(TestPathMatcher::isTestPath))
        assertEquals(emptyList(), sources.filter(TestPathMatcher::isTestPath))
    }
}
