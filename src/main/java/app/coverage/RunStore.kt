package app.coverage

import com.altatix.client.Json
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.UnitTestProfile
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import tools.jackson.module.kotlin.readValue

/**
 * A folder's saved profiles and attempt history, under its data folder [root]:
 * `profiles.json`, and `runs/<id>/attempt.json` beside the run's console and artifacts.
 */
class RunStore(private val root: Path) {
    private val profileFile = root.resolve("profiles.json")
    private val runs = root.resolve("runs")

    val profiles: List<UnitTestProfile>
        get() = if (Files.isRegularFile(profileFile)) Json.mapper.readValue(profileFile.toFile()) else emptyList()

    /** Saves [profile], replacing the saved one of the same name. */
    fun saveProfile(profile: UnitTestProfile) {
        val saved = profiles.filter { it.name != profile.name } + profile
        write(profileFile, Json.mapper.writeValueAsString(saved))
    }

    /** Saved attempts, newest first; an unreadable one is left out. */
    fun listAttempts(): List<UnitTestAttempt> {
        if (!Files.isDirectory(runs)) return emptyList()
        return Files.list(runs).use { dirs -> dirs.toList() }
            .mapNotNull { dir -> dir.resolve(ATTEMPT).takeIf(Files::isRegularFile) }
            .mapNotNull { file -> runCatching { Json.mapper.readValue<UnitTestAttempt>(file.toFile()) }.getOrNull() }
            .sortedByDescending { it.started }
    }

    fun getAttempt(id: String): UnitTestAttempt {
        val file = runDir(id).resolve(ATTEMPT)
        if (!Files.isRegularFile(file)) throw ApiException(404, "This run is not in the history.")
        return Json.mapper.readValue(file.toFile())
    }

    fun saveAttempt(attempt: UnitTestAttempt) =
        write(runDir(attempt.id).resolve(ATTEMPT), Json.mapper.writeValueAsString(attempt))

    /** Removes an attempt with its console and artifacts. */
    fun deleteAttempt(id: String) {
        val dir = runDir(id)
        if (!Files.isRegularFile(dir.resolve(ATTEMPT))) throw ApiException(404, "This run is not in the history.")
        dir.toFile().deleteRecursively()
    }

    /** The run's folder; only a canonical UUID names one. */
    fun runDir(id: String): Path {
        if (runCatching { UUID.fromString(id).toString() }.getOrNull() != id) throw ApiException(400, "Choose a valid run.")
        return runs.resolve(id)
    }

    private fun write(file: Path, text: String) {
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    private companion object {
        const val ATTEMPT = "attempt.json"
    }
}
