/*
 * Checks how the runner turns one file path into test actions: a flag saying whether the file is a
 * test, a plan per project profile that covers it, and a named launch option per test found inside
 * it. Each case writes files under the temporary root and plans through a fresh runner whose data
 * folder holds no saved profiles. The result is compared as a flat text summary, so toolchain,
 * working folder and arguments are checked together. Paths that are not tests, leave the root,
 * pass through a link or a parent step, or do not exist give an empty, non-test result.
 */
package app.coverage

import com.altatix.unittests.FileTestActions
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import org.junit.jupiter.api.io.TempDir

class FileActionsTest {
    /**
     * Keeping the runner's data in its own temporary folder means anything the runner stores stays
     * outside the walked project.
     */
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var data: Path

    /** Plans [path] through the runner's loadFileTestActions, with no saved profiles. */
    private fun actions(path: String, vararg files: Pair<String, String>): FileTestActions {
        // Parent folders are created before each write because the paths are nested; with no files
        // given, only the planning runs, which the detour test uses to plan against files already
        // written.
        files.forEach { (file, text) -> root.resolve(file).also { it.parent.createDirectories() }.writeText(text) }
        // runBlocking bridges the suspending planner into the plain test method, and each call
        // builds a new runner over the same data folder.
        return runBlocking { newRunner(data).loadFileTestActions(root, path) }
    }

    /**
     * Flattens the result into lines: the test flag, then 'cwd: args' per plan, then 'name: args'
     * per option with the root prefix removed, so absolute temp paths compare as relative ones;
     * e.g. '<root>/js/src/sum.test.ts' reads 'js/src/sum.test.ts'.
     */
    private fun FileTestActions.summary() =
        listOf(isTest.toString()) +
            plans.map { "${it.profile.cwd}: ${it.profile.args.joinToString(" ")}" } +
            options.map { "${it.name}: ${it.args.joinToString(" ").replace("$root/", "")}" }

    @Test
    fun `a JUnit class in a Maven module gives a plan and a launch per test`() {
        val path = "core/src/test/java/a/CalcTest.java"
        val actions = actions(
            path,
            "core/pom.xml" to "<project/>",
            path to """
                package a;

                import org.junit.jupiter.api.Test;

                class CalcTest {
                    @Test
                    void adds() {}

                    @Test
                    void subtracts() {}
                }
            """.trimIndent(),
        )
        // core/pom.xml makes core the plan's working folder; the module plan selects the class by
        // simple name, while each launch uses the package-qualified class, with #method for a
        // single test.
        assertEquals(
            listOf(
                "true",
                "core: mvn -Dtest=CalcTest test",
                "CalcTest: mvn -Dtest=a.CalcTest test",
                "adds: mvn -Dtest=a.CalcTest#adds test",
                "subtracts: mvn -Dtest=a.CalcTest#subtracts test",
            ),
            actions.summary(),
        )
    }

    @Test
    fun `each toolchain plans its own kind of test file`() {
        // The pytest plan runs from py with a path relative to it, while the per-test option
        // passes the root-relative path with a ::name node id.
        assertEquals(
            listOf("true", "py: python3 -m pytest tests/test_calc.py", "test_adds: python3 -m pytest py/tests/test_calc.py::test_adds"),
            actions(
                "py/tests/test_calc.py",
                "py/pyproject.toml" to "[tool.pytest.ini_options]\n",
                "py/tests/test_calc.py" to "def test_adds():\n    assert 1 + 1 == 2\n",
            ).summary(),
        )
        // The option anchors the name as ^\Q…\E$ so -run matches it literally and in full, and
        // targets the package folder ./calc relative to the module.
        assertEquals(
            listOf("true", "go: go test ./calc", "TestAdds: go test -run ^\\QTestAdds\\E$ ./calc"),
            actions(
                "go/calc/calc_test.go",
                "go/go.mod" to "module example.com/calc\n",
                "go/calc/calc_test.go" to "package calc\n\nimport \"testing\"\n\nfunc TestAdds(t *testing.T) {}\n",
            ).summary(),
        )
        // Only the flag and the plan are compared; the expected filter is the module path
        // net::http::tests:: matching src/net/http.rs under the crate's lib.rs.
        assertEquals(
            listOf("true", "rs: cargo test --lib net::http::tests::"),
            actions(
                "rs/src/net/http.rs",
                "rs/Cargo.toml" to "[package]\nname = \"rs\"\n",
                "rs/src/lib.rs" to "pub mod net;\n",
                "rs/src/net/http.rs" to "pub fn get() {}\n\n#[cfg(test)]\nmod tests {\n    #[test]\n    fn gets() {}\n}\n",
            ).summary().take(2),
        )
        // The vitest option names the file and adds a --testNamePattern that joins the describe
        // and it titles, 'sum adds', anchored at both ends.
        assertEquals(
            listOf("true", "js: npx vitest run src/sum.test.ts", "adds: npx vitest run src/sum.test.ts js/src/sum.test.ts --testNamePattern=^sum adds$"),
            actions(
                "js/src/sum.test.ts",
                "js/package.json" to """{"scripts": {"test": "vitest run"}}""",
                "js/src/sum.test.ts" to "describe('sum', () => {\n  it('adds', () => {})\n})\n",
            ).summary(),
        )
        // A file under src/main is not a test, so only the false flag remains, even inside a Maven
        // module.
        assertEquals(
            listOf("false"),
            actions("core/src/main/java/a/Calc.java", "core/pom.xml" to "", "core/src/main/java/a/Calc.java" to "class Calc {}").summary(),
        )
    }

    @Test
    fun `a path that leaves the folder or takes a detour plans nothing`(@TempDir outside: Path) {
        actions("py/tests/test_calc.py", "py/tests/test_calc.py" to "def test_adds():\n    pass\n")
        // The link points at the real py folder, so link/tests/test_calc.py reaches an existing
        // test file through a symbolic link.
        Files.createSymbolicLink(root.resolve("link"), root.resolve("py"))
        Files.writeString(outside.resolve("test_out.py"), "def test_out():\n    pass\n")
        // Each path is refused for its own reason: a parent step inside the path, a symbolic link,
        // a parent step that leaves the root for a sibling temp folder, and a file that does not
        // exist.
        for (path in listOf("py/../py/tests/test_calc.py", "link/tests/test_calc.py", "../${outside.fileName}/test_out.py", "missing_test.py")) {
            // The path is the assertion message, so a failure names the case that was planned.
            assertEquals(FileTestActions(false, emptyList()), actions(path), path)
        }
    }
}
