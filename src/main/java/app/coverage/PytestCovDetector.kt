package app.coverage

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries

/**
 * Decides whether a Python project uses pytest-cov.
 *
 * The check walks up from the start directory to the root directory. The first virtualenv found
 * there (`.venv`, `venv`, `.env` or `env`) decides by whether it has the `pytest_cov` package
 * installed. Without one, it falls back to whether the project and requirements files name
 * `pytest-cov` or `pytest_cov` at all.
 */
internal object PytestCovDetector {
    private val VENV_DIR_NAMES = listOf(".venv", "venv", ".env", "env")

    private val PROJECT_FILE_NAMES =
        listOf(
            "uv.lock",
            "poetry.lock",
            "pdm.lock",
            "Pipfile.lock",
            "pyproject.toml",
            "setup.cfg",
            "tox.ini",
        )

    /** Pytest options that accept a value as a separate argument (`--cov-report html`). */
    private val COV_FLAGS = setOf("--cov", "--cov-report", "--cov-config", "--cov-fail-under", "--cov-context")

    fun usesPytestCov(
        startDir: Path,
        rootDir: Path,
    ): Boolean {
        val root = rootDir.toAbsolutePath().normalize()
        var declared = false
        var dir: Path? = startDir.toAbsolutePath().normalize()
        // The walk never leaves root, so a start directory outside it yields false without
        // checking anything.
        while (dir != null && dir.startsWith(root)) {
            // The nearest directory holding a venv decides, trying names in list order, even if a
            // lower directory already declared pytest-cov.
            for (venvName in VENV_DIR_NAMES) {
                val sitePackages = findSitePackages(dir.resolve(venvName)) ?: continue
                // A venv without site-packages gives an empty list and so decides false.
                return sitePackages.any { it.resolve("pytest_cov").exists() }
            }
            // Once declared, upper directories are only searched for a venv.
            if (!declared) {
                // Copied to a val because the lambda cannot smart-cast the var dir.
                val currentDir = dir
                declared =
                    PROJECT_FILE_NAMES.any { currentDir.resolve(it).mentionsPytestCov() } ||
                    currentDir.requirementsMentionPytestCov()
            }
            dir = dir.parent
        }
        return declared
    }

    private fun findSitePackages(venv: Path): List<Path>? {
        if (!venv.isDirectory()) return null
        // Without pyvenv.cfg the directory is not treated as a venv and the walk goes on.
        if (!venv.resolve("pyvenv.cfg").isRegularFile()) return null

        // POSIX venvs nest the version directory (`lib/python3.13/site-packages`).
        val libSitePackages =
            runCatching {
                val lib = venv.resolve("lib")
                if (lib.isDirectory()) {
                    // Candidates are not checked for existence here; the pytest_cov lookup covers
                    // that.
                    lib.listDirectoryEntries("python*").map { it.resolve("site-packages") }
                } else {
                    null
                }
            }.getOrNull().orEmpty()
        // Windows venvs drop the version directory.
        val windowsSitePackages = venv.resolve("Lib/site-packages").takeIf { it.isDirectory() }
        return libSitePackages + listOfNotNull(windowsSitePackages)
    }

    private fun Path.mentionsPytestCov(): Boolean =
        runCatching {
            // Files of 16 MiB or more, and read failures such as non-UTF-8 content, count as no
            // mention.
            isRegularFile() && Files.size(this) < 16 * 1024 * 1024 &&
                Files.readString(this).let { it.contains("pytest-cov") || it.contains("pytest_cov") }
        }.getOrDefault(false)

    private fun Path.requirementsMentionPytestCov(): Boolean {
        val requirementFiles =
            (
                runCatching { listDirectoryEntries("requirements*.txt") }.getOrDefault(emptyList()) +
                    runCatching {
                        resolve("requirements").takeIf { it.isDirectory() }?.listDirectoryEntries("*.txt")
                    }.getOrNull().orEmpty()
            )
        return requirementFiles.any { it.mentionsPytestCov() }
    }

    /** Whether [args] contain any pytest-cov option. */
    fun hasCovArgument(args: List<String>): Boolean = args.any { it.isCovArgument() }

    /**
     * Matches every --cov-* option, so --cov-branch counts too.
     */
    fun String.isCovArgument(): Boolean = this == "--cov" || startsWith("--cov=") || startsWith("--cov-")

    /**
     * Drops pytest-cov arguments and their values, keeping everything else untouched.
     */
    fun stripCovArguments(args: List<String>): List<String> {
        val result = ArrayList<String>(args.size)
        var index = 0
        while (index < args.size) {
            val argument = args[index]
            if (argument.isCovArgument()) {
                // A listed flag takes the next argument unless it starts with '-'. For -q --cov
                // src --cov-report=html tests the result is -q tests.
                val consumeValue = argument in COV_FLAGS && index + 1 < args.size && !args[index + 1].startsWith("-")
                if (consumeValue) index++
            } else {
                result += argument
            }
            index++
        }
        return result
    }
}
