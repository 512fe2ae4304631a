/*
 * Runs one configured test command as an external process and turns what it produced into a
 * finished attempt record. runAttempt checks the working directory and rewrites the profile's
 * arguments: it strips coverage flags, fills in {out} and the selectors, lets the framework
 * prepare the command, adds rerun or cache-bypass flags and applies any trace wrapping. Each
 * console line then goes to a capped log file, a bounded in-memory tail and a parser, with
 * snapshots published through the callback. After exit, cases come from a report file or the
 * framework's parser and gain source locations, rerun arguments and coverage before a status is
 * chosen.
 */
package app.coverage

import com.altatix.process.ProcessSpec
import com.altatix.runner.toolchain.TestCommand
import com.altatix.testindexer.IndexedTests
import com.altatix.unittests.RunArtifacts
import com.altatix.unittests.TestDeclarations
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs a test attempt.
 *
 * Builds the command the attempt's profile describes, streams the console to a file while
 * reporting progress through the attempt, and imports the cases and coverage the run produced.
 */
class TestAttemptRunner(
  private val processRunner: ProcessExecutor,
  private val frameworks: FrameworkRegistry = FrameworkRegistry.createDefault(),
  private val indexerFactory: (Path, String) -> IndexedTests? = { _, _ -> null },
  private val traceSource: TraceSource = TraceSource.noop,
) {
  /**
   * Runs [attempt] and returns the finished attempt.
   *
   * Reports the running state through [onUpdate] before the process starts, then progress at most
   * every 200 ms while it writes. A non-zero exit or a failing case still yields a finished attempt;
   * a working directory outside the project throws [ApiException]. The trace recording is deleted
   * whenever it is not kept by the run.
   */
  suspend fun runAttempt(
    projectRoot: Path,
    runDir: Path,
    attempt: UnitTestAttempt,
    sourceRoots: List<String>,
    suite: String,
    case: String,
    trace: TraceWords?,
    onUpdate: (UnitTestAttempt) -> Unit,
  ): UnitTestAttempt {
    // Holds the recording that still needs cleanup. It is cleared once the recording is deleted
    // early or has been used by the run, so the catch block deletes it only when an exception
    // comes before the process has finished.
    var activeTraceRecording = trace?.recording
    val result =
      try {
        // Blocking file and process work runs on the IO dispatcher; the block's last expression
        // becomes result.
        withContext(Dispatchers.IO) {
          val profile = attempt.profile
          // The real path is taken so every {out} substitution receives an absolute, symlink-free
          // directory.
          val artifactDir = Files.createDirectories(runDir.resolve("artifacts")).toRealPath()
          val projectRealPath = projectRoot.toRealPath()
          // toRealPath resolves symlinks and "..", so the startsWith check compares canonical
          // paths; a cwd that does not exist makes toRealPath throw before the check is reached.
          val workingDirectory = projectRoot.resolve(profile.cwd).toRealPath()
          if (!workingDirectory.startsWith(projectRealPath) || !Files.isDirectory(workingDirectory)) {
            // The working directory must stay inside the project
            throw ApiException(400, "Choose a directory inside the open project.")
          }
          // Without pytest-cov in the project, the --cov arguments are stripped for this attempt only
          val needsPytestCovStrip =
            PytestCovDetector.hasCovArgument(profile.args) &&
              !PytestCovDetector.usesPytestCov(workingDirectory, projectRealPath)
          // logical is the profile as actually run. Clearing report in the stripped copy also
          // leaves the framework lookup below free to apply, so results come from the framework
          // parser rather than a report file.
          val logical =
            if (needsPytestCovStrip) {
              profile.copy(
                args = PytestCovDetector.stripCovArguments(profile.args),
                report = "",
              )
            } else {
              profile
            }
          val substituted =
            logical.args.map { it.replace(ARTIFACT_PLACEHOLDER, artifactDir.toString()) }
          // Selector arguments are filled in only when a case is given
          val selectorArgs =
            if (case.isEmpty()) {
              emptyList()
            } else {
              // For example, selector ["--tests", "{suite}.{case}"] with suite "FooTest" and case
              // "bar" yields "FooTest.bar"; these arguments get no {out} substitution.
              logical.selectorArgs.map {
                it.replace("{suite}", suite).replace("{case}", case)
              }
            }
          val launchArgs = substituted + selectorArgs
          val frameworkCommand =
            TestCommand(
              toolchain = logical.toolchain,
              cwd = logical.cwd,
              args = launchArgs,
            )
          // A framework is used only when no report file is configured; with a report, no
          // preparation, extra environment, trace support or rerun flags apply, and the console is
          // not read for parsing.
          val framework =
            frameworks.findFor(frameworkCommand).takeIf { logical.report.isBlank() }
          val preparedCommand =
            framework?.prepareCommand(frameworkCommand, artifactDir) ?: frameworkCommand
          // Source launches bypass Gradle's up-to-date check unless the arguments already ask for a rerun
          val command =
            if (
              framework?.id == "jvm" &&
              frameworkCommand.toolchain == "gradle" &&
              logical.sourceFile != null &&
              "--rerun" !in launchArgs &&
              "--rerun-tasks" !in launchArgs
            ) {
              // The rerun check looks only at the launch arguments, so a flag added by
              // prepareCommand does not suppress it; the chosen flag is appended at the end.
              preparedCommand.copy(
                args =
                  preparedCommand.args +
                    wrapperRerunFlag(
                      workingDirectory.resolve("gradle/wrapper/gradle-wrapper.properties"),
                    ),
              )
            } else if (framework?.id == "go" && logical.sourceFile != null) {
              // Source launches bypass go test's result cache
              val executable = preparedCommand.args.take(2)
              // For example, ["/usr/local/go/bin/go", "test", "./..."] becomes
              // ["/usr/local/go/bin/go", "test", "-count=1", "./..."]; any existing argument
              // starting with -count leaves the command unchanged.
              if (
                executable.size == 2 &&
                executable[0].substringAfterLast('/') == "go" &&
                executable[1] == "test" &&
                preparedCommand.args.none { it.startsWith("-count") }
              ) {
                preparedCommand.copy(
                  args = preparedCommand.args.take(2) + "-count=1" + preparedCommand.args.drop(2),
                )
              } else {
                preparedCommand
              }
            } else {
              preparedCommand
            }
          // Warnings collected here end up joined by newlines in the attempt's note.
          val warnings = mutableListOf<String>()
          if (needsPytestCovStrip) {
            warnings.add(
              "Coverage needs pytest-cov in this project's environment (with uv: uv add --dev pytest-cov). The tests ran without it.",
            )
          }
          val traceLaunch = trace?.let { framework?.traceFor(command, it) }
          // Trace was requested but the framework offered no launch, so the recording is deleted
          // now and cleared to keep the cleanup from deleting it a second time.
          if (traceLaunch == null && trace != null) {
            traceSource.deleteTrace(trace.recording)
            activeTraceRecording = null
            warnings.add(
              "Run with trace is not available for ${framework?.label ?: "this test command"} here: the tests ran without it.",
            )
          }
          // Files the trace launch needs are written into the artifact directory with {out}
          // replaced inside their contents.
          for ((name, content) in traceLaunch?.files.orEmpty()) {
            Files.writeString(
              Files.createDirectories(artifactDir).resolve(name),
              content.replace(ARTIFACT_PLACEHOLDER, artifactDir.toString()),
            )
          }
          // A trace launch replaces the argument list entirely with its own arguments; the other
          // command fields stay.
          val traceCommand =
            traceLaunch?.let {
              command.copy(
                args = it.args.map { arg -> arg.replace(ARTIFACT_PLACEHOLDER, artifactDir.toString()) },
              )
            } ?: command

          // current is the snapshot each update publishes; it carries the recording only when a
          // trace launch was actually built.
          var current =
            attempt.copy(
              profile = logical,
              command = traceCommand.line,
              recording = trace?.recording?.takeIf { traceLaunch != null },
            )
          // The running transition is published before the process starts
          onUpdate(current)

          // console.log sits in runDir, beside the artifacts directory rather than inside it;
          // newBufferedWriter truncates any earlier log there.
          val consoleLog = runDir.resolve("console.log")
          // Only the tail of the console stays in memory; the full stream goes to the file
          val consoleTail = ArrayDeque<String>()
          val parser = TestOutputParser()
          var casesChanged = false
          // Starting from now means the first progress update comes no sooner than 200 ms after
          // launch.
          var lastPersist = System.nanoTime()
          var consoleBytesWritten = 0L
          var droppedLines = false

          // Built before the run and used afterwards to locate the report and coverage files
          // relative to the project, working directory and artifact directory.
          val reportPaths =
            RunArtifacts(
              reports = listOf(logical.report, logical.coverage),
              root = projectRealPath,
              cwd = workingDirectory,
              out = artifactDir,
            )

          // Coverage tooling may need its own files in the artifact directory
          if (logical.coverage.isNotBlank()) {
            // This looks the framework up directly, so coverage files are written even when a
            // report file kept framework null above.
            for ((name, content) in
              frameworks.findFor(frameworkCommand)?.coverageFor(frameworkCommand)?.files.orEmpty()) {
              Files.writeString(
                Files.createDirectories(artifactDir).resolve(name),
                content.replace(ARTIFACT_PLACEHOLDER, artifactDir.toString()),
              )
            }
          }

          // The revision is kept only if it is unchanged after the run
          val gitShaBefore = readGitSha(projectRoot)
          val startedAt = System.currentTimeMillis()
          val exitCode =
            Files.newBufferedWriter(consoleLog).use { log ->
              val environment =
                logical.env +
                  (framework?.environmentFor(frameworkCommand, artifactDir) ?: emptyMap()) +
                  (traceLaunch?.env ?: emptyMap())
              val spec =
                ProcessSpec(
                  command = traceCommand.args,
                  cwd = workingDirectory,
                  env = environment,
                  retainTrace = true,
                )
              // The callback runs once per output line; updates happen only when a line arrives,
              // so a silent process publishes nothing new.
              processRunner.run(spec, timeout = 30.minutes) { line ->
                if (!droppedLines) {
                  // The size counts the line's bytes in the default charset plus one for the
                  // newline appendLine adds; "ok" counts 3.
                  val lineBytes = line.text.toByteArray().size + 1L
                  // After the first line that would pass the cap, nothing more is written, even
                  // shorter lines that would still fit.
                  if (consoleBytesWritten + lineBytes <= MAX_CONSOLE_LOG_BYTES) {
                    log.appendLine(line.text)
                    consoleBytesWritten += lineBytes
                  } else {
                    // Only the file stops growing; the tail and the parser still see every line
                    droppedLines = true
                    log.flush()
                  }
                }
                // The tail keeps at most 40 lines, each cut to its last 4096 characters.
                if (consoleTail.size == CONSOLE_TAIL_LINES) {
                  consoleTail.removeFirst()
                }
                consoleTail.addLast(line.text.takeLast(CONSOLE_LINE_MAX_CHARS))
                // parseLine reports whether results changed; otherwise the next update reuses the
                // previous cases list instead of copying the parser's.
                if (parser.parseLine(line.text)) {
                  casesChanged = true
                }
                // 200_000_000 nanoseconds is 200 ms.
                if (System.nanoTime() - lastPersist > 200_000_000L) {
                  // A tailing reader sees lines as they complete, not at process exit
                  log.flush()
                  current =
                    current.copy(
                      cases = if (casesChanged) parser.results.toList() else current.cases,
                      consoleTail = consoleTail.toList(),
                    )
                  casesChanged = false
                  onUpdate(current)
                  lastPersist = System.nanoTime()
                }
              }
            }
          // The attempt keeps the recording its run used, so the later cleanup leaves it.
          activeTraceRecording = null
          if (droppedLines) {
            warnings.add("Console log reached the 64 MiB disk limit; later console lines were not written.")
          }

          // Parsers get an empty console when there is no framework or the log is larger than 64
          // MiB.
          val console =
            if (framework == null || Files.size(consoleLog) > MAX_CONSOLE_PARSE_BYTES) {
              ""
            } else {
              Files.readString(consoleLog)
            }
          if (framework != null && Files.size(consoleLog) > MAX_CONSOLE_PARSE_BYTES) {
            warnings.add("Console exceeded the 64 MiB parser limit. The complete log is available.")
          }

          val sources = CoverageEnricher(projectRealPath, workingDirectory, sourceRoots)
          // TestRun receives the command without trace wrapping, along with the start time and
          // console text the parsers need.
          val run = TestRun(command, projectRoot, artifactDir, startedAt, console)
          // The report's extension picks the parser case-insensitively, so "results.TRX" uses the
          // TRX parser and an unknown or missing extension falls back to JUnit; a parse failure
          // becomes a warning and null cases.
          val reportCases =
            if (logical.report.isNotBlank()) {
              reportPaths.resolveReport(logical.report, warnings)?.let { reportFile ->
                val reportParser: TestCaseReader =
                  when (reportFile.fileName.toString().substringAfterLast('.').lowercase()) {
                    "tap" -> TapReportParser()
                    "trx" -> TrxReportParser()
                    "json" -> JsonReportParser()
                    else -> JUnitReportParser()
                  }
                runCatching { reportParser.readTestCases(reportFile, run) }
                  .onFailure { warnings.add("Result import failed: ${it.message}") }
                  .getOrNull()
              }
            } else {
              // Without a report, cases come from the framework's parser, or stay null when there
              // is no framework.
              framework?.parseResults(run)?.cases
            }

          val declarations = TestDeclarations(projectRealPath) { indexerFactory(projectRoot, it) }
          val sourceFiles = SourceFinder.forLanguage(framework?.id)
          val scope = ProjectContext(projectRealPath, workingDirectory, sourceRoots, sources)
          // Candidate source files are looked up once per suite
          val candidatesBySuite = mutableMapOf<String, List<String>>()
          // Each case starts with attachments, logs and source cleared, and its file mapped to a
          // source path when one resolves.
          val importedCases =
            reportCases?.map { testCase ->
              val normalised =
                testCase.copy(
                  file = testCase.file?.let { sources.resolveSourcePath(it) ?: it },
                  attachments = null,
                  logs = null,
                  source = null,
                )
              // For example, selector "com.FooTest#bar" gives suite key "com.FooTest"; without a
              // selector the reported suite is used.
              val suiteKey = normalised.selector?.substringBefore('#') ?: normalised.suite
              // Candidate lookups are cached per suite key and are empty when no finder exists for
              // the framework id. If candidates resolve to zero or several distinct declarations,
              // the launched source file and then the reported file are tried in turn.
              val candidates =
                sourceFiles
                  ?.let { finder ->
                    candidatesBySuite.getOrPut(suiteKey) { finder.findSources(suiteKey, scope) }
                  }
                  .orEmpty()
              // A unique declaration among the candidates wins; otherwise the launched or reported file
              val source =
                candidates
                  .mapNotNull { declarations.resolveSource(normalised, it, startedAt) }
                  .distinct()
                  .singleOrNull()
                  ?: listOfNotNull(logical.sourceFile, normalised.file)
                    .distinct()
                    .firstNotNullOfOrNull { declarations.resolveSource(normalised, it, startedAt) }
              normalised.copy(source = source)
            }

          // Only failed cases get an entry, holding the framework's rerun arguments or null; it
          // supplies each case's attachments below.
          val failedAttachments =
            importedCases
              .orEmpty()
              .filter { it.status == CaseStatus.FAILED }
              .associateWith { framework?.rerunArgsFor(frameworkCommand, it, projectRoot) }
          // Attachments and logs are kept only for cases whose file, suite and name are unique in the run
          val identityCounts =
            importedCases.orEmpty().groupingBy { listOf(it.file, it.suite, it.name) }.eachCount()
          // Two cases sharing file, suite and name both count 2, so neither keeps attachments or
          // logs.
          val cases =
            importedCases?.map { testCase ->
              val unique = identityCounts[listOf(testCase.file, testCase.suite, testCase.name)] == 1
              val attachments = failedAttachments[testCase]
              testCase.copy(
                attachments = attachments?.takeIf { unique },
                logs =
                  if (testCase.snapshot && unique && attachments != null) {
                    // Logs hold snapshot-update arguments only for a unique snapshot case that
                    // failed with non-null rerun arguments.
                    framework?.snapshotUpdateArgsFor(frameworkCommand, testCase, projectRoot)
                  } else {
                    null
                  },
              )
            }

          // The coverage file's extension picks the importer the same way, defaulting to LCOV.
          // Each file entry is enriched with source details as of the start time, and a failure
          // becomes a warning and an empty list.
          val coverage =
            reportPaths.resolveReport(logical.coverage, warnings)?.let { coverageFile ->
              runCatching {
                val importer: CoverageSource =
                  when (coverageFile.fileName.toString().substringAfterLast('.').lowercase()) {
                    "coverprofile" -> GoCoverageParser()
                    "xml" -> CoverageXmlParser()
                    "json" -> LlvmCovReader()
                    else -> LcovParser()
                  }
                importer.listFileCoverage(coverageFile).map { sources.enrich(it, startedAt) }
              }
                .onFailure { warnings.add("Coverage import failed: ${it.message}") }
                .getOrNull()
            }
          // Order matters: a non-zero exit or any failed case wins. Null cases give "command
          // passed", and cases with no PASSED entry, such as all skipped or an empty list, give
          // "no tests passed".
          val status =
            when {
              exitCode != 0 || cases.orEmpty().any { it.status == CaseStatus.FAILED } -> "failed"
              cases == null -> "command passed"
              cases.none { it.status == CaseStatus.PASSED } -> "no tests passed"
              else -> "passed"
            }
          // The revision is kept only when HEAD before and after is the same clean commit;
          // otherwise it is null.
          val revisionAfter = gitShaBefore?.takeIf { readGitSha(projectRoot) == it }
          // The returned record keeps the final console tail and records the selection as [suite,
          // case].
          current.copy(
            status = status,
            ended = System.currentTimeMillis(),
            exitCode = exitCode,
            cases = cases,
            coverage = coverage.orEmpty(),
            note = warnings.joinToString("\n"),
            consoleTail = consoleTail.toList(),
            revision = revisionAfter,
            selected = listOf(suite, case),
          )
        }
      } catch (exception: Throwable) {
        // NonCancellable lets the deletion finish during cancellation, and runCatching drops
        // deletion errors so the original exception is rethrown.
        activeTraceRecording?.let { recording ->
          withContext(NonCancellable) { runCatching { traceSource.deleteTrace(recording) } }
        }
        throw exception
      }
    activeTraceRecording?.let { recording ->
      withContext(NonCancellable) { runCatching { traceSource.deleteTrace(recording) } }
    }
    return result
  }

  // Returns null when there is no repository, no HEAD commit or a dirty working tree.
  private fun readGitSha(projectRoot: Path): String? =
    GitRepository.open(projectRoot)?.use { repository ->
      // A dirty working tree has no usable revision
      repository.head()?.sha?.takeIf { !repository.isDirty() }
    }

  companion object {
    /**
     * Replaced with the artifact directory in launch arguments, trace arguments and the contents
     * of written trace and coverage files.
     */
    private const val ARTIFACT_PLACEHOLDER = "{out}"
    private const val CONSOLE_TAIL_LINES = 40
    private const val CONSOLE_LINE_MAX_CHARS = 4096
    /**
     * 64 × 1,048,576 = 67,108,864 bytes.
     */
    private const val MAX_CONSOLE_PARSE_BYTES = 64L * 1_048_576
    private const val MAX_CONSOLE_LOG_BYTES = 64L * 1_048_576

    /**
     * For example, "gradle-8.5-bin.zip" captures 8 and 5, and "gradle-7.6.1-all.zip" captures 7
     * and 6.
     */
    private val GRADLE_VERSION = Regex("""gradle-(\d+)\.(\d+)[^/]*-(?:all|bin)\.zip""")

    /**
     * Picks the Gradle rerun flag by the wrapper's Gradle version; falls back to --rerun-tasks
     * when the version cannot be read.
     */
    fun wrapperRerunFlag(wrapperProperties: Path): String {
      if (!Files.isRegularFile(wrapperProperties)) return "--rerun-tasks"
      val distributionUrl =
        runCatching {
          // A read or parse error, or a missing distributionUrl, yields null and so the
          // --rerun-tasks fallback.
          Files.newBufferedReader(wrapperProperties).use { Properties().apply { load(it) } }
            .getProperty("distributionUrl")
        }.getOrNull() ?: return "--rerun-tasks"
      val version = GRADLE_VERSION.find(distributionUrl) ?: return "--rerun-tasks"
      // A number too large for Int becomes 0.
      val major = version.groupValues[1].toIntOrNull() ?: 0
      // For example, 7.5 gives --rerun-tasks, and 7.6 or 8.0 gives --rerun.
      val minor = version.groupValues[2].toIntOrNull() ?: 0
      // Gradle 7.6 and later take --rerun
      return if (major > 7 || (major == 7 && minor >= 6)) "--rerun" else "--rerun-tasks"
    }
  }
}
