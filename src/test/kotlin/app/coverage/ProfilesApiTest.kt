/*
 * Checks that a saved profile is listed ahead of the detected Go profile across fresh runners
 * sharing one data folder, and that a blank name, a working folder outside the project or a
 * missing working folder makes saving fail with status 400.
 */
package app.coverage

import com.altatix.unittests.UnitTestProfile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ProfilesApiTest {
    @TempDir lateinit var tmp: Path

    @Test
    fun `saved profiles join the detected ones, and invalid ones are refused`() = runBlocking<Unit> {
        val folder = project(Files.createDirectories(tmp.resolve("p")), "core/go.mod" to "module example.com/core", "tools/run.sh" to "true")
        val data = tmp.resolve("data")
        // Before any save only the detected Go profile appears; tools/run.sh alone gives none.
        assertEquals(listOf("Go · core"), newRunner(data).listProfiles(folder).map { it.name })
        val mine = UnitTestProfile("tools", listOf("sh", "run.sh"), cwd = "tools")
        newRunner(data).saveProfile(folder, mine)
        // A new runner reads the saved profile back from the data folder and lists it before the
        // detected one.
        assertEquals(listOf(mine, UnitTestProfile("Go · core", listOf("go", "test", "./..."), cwd = "core", toolchain = "go")), newRunner(data).listProfiles(folder))
        for (invalid in listOf(mine.copy(name = " "), mine.copy(cwd = ".."), mine.copy(cwd = "missing"))) {
            assertEquals(400, assertFailsWith<ApiException> { newRunner(data).saveProfile(folder, invalid) }.status)
        }
    }
}
