/*
 * Kotlin class that serves unit-test requests for opened folders: it lists and saves run profiles,
 * plans test actions for a file, reads stored attempts and their logs, and starts, reruns, cancels
 * and deletes test runs. Stored data comes from a RunStore built on the resolved root of each
 * folder, and blocking file work is moved onto the IO dispatcher. Live run state sits in
 * runStates, keyed by the normalized folder, and pairs a state flow of the latest attempt with the
 * job that produces it. runAttempt publishes an attempt, launches a background coroutine that runs
 * it through attemptRunner, and passes the finished attempt to completeRun. saveProfile,
 * runAttempt and cancelRun take the same mutex, while rerunFailed only prepares arguments and then
 * goes through runAttempt.
 */
package app.coverage

import com.altatix.notification.Work
import com.altatix.runner.toolchain.TestCommand
import com.altatix.testindexer.IndexedTests
import com.altatix.unittests.FileTestActions
import com.altatix.unittests.OutcomeChanges
import com.altatix.unittests.TestDeclarations
import com.altatix.unittests.TestHealthFinding
import com.altatix.unittests.TestSource
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.coverage.ChangedCoverage
import com.altatix.unittests.radar.ResolvedTarget
import com.altatix.unittests.radar.TestCaseRadarReport
import com.altatix.unittests.report.CaseStatus
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates test runs for each opened folder and keeps per-folder run state.
 */
class UnitTestRunner(
    private val fileLister: (Path) -> List<String>,
    private val rootResolver: (Path) -> Path,
    processExecutor: ProcessExecutor,
    private val progress: WorkTracker,
    private val indexer: (Path, String) -> IndexedTests,
    private val runner: TraceSource,
    private val targetResolver: (Path, String, String) -> List<ResolvedTarget>,
    private val profileResolver: (Path, UnitTestProfile) -> UnitTestProfile,
) : AutoCloseable, UnitTestService {
    /**
     * SupervisorJob keeps one failing run coroutine from cancelling the scope or runs in other
     * folders; close() cancels them all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kotlin's Mutex is not reentrant, so code holding it in saveProfile, runAttempt or cancelRun
     * must not call another of these.
     */
    private val lock = Mutex()
    /**
     * Keys come from normalizeFolder, so two spellings of one folder share a state. Entries are
     * created on demand and never removed here.
     */
    private val runStates = ConcurrentHashMap<Path, RunState>()
    private val attemptRunner = TestAttemptRunner(processExecutor, indexerFactory = indexer, traceSource = runner)
    private val frameworks = FrameworkRegistry.createDefault()
    private val profileDetector = TestProfileDetector()

    override suspend fun listProfiles(folder: Path): List<UnitTestProfile> =
        runInterruptible(Dispatchers.IO) {
            val detected = profileDetector.detectProfiles(WorkspaceView(folder, fileLister(folder)))
            (RunStore(rootResolver(folder)).profiles + detected).distinctBy { it.name }
        }

    override suspend fun loadFileTestActions(folder: Path, relPath: String): FileTestActions =
        runInterruptible(Dispatchers.IO) {
            val root = folder.toRealPath()
            val file = runCatching { root.resolve(relPath).toRealPath() }.getOrNull()
            // Resolving symlinks with toRealPath before the startsWith check stops a link from
            // escaping the folder; missing, outside or non-regular files yield an empty, false
            // result.
            if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
                return@runInterruptible FileTestActions(false, emptyList())
            }
            // relPath must already be in canonical form: "./A.kt", "src/../A.kt" or a path through
            // a symlink resolves inside root but differs from the relativized string, so it is
            // rejected.
            if (relPath != root.relativize(file).joinToString("/")) {
                return@runInterruptible FileTestActions(false, emptyList())
            }
            val declarations = TestDeclarations(root) { indexer(folder, it) }
            val planned =
                TestPlanner().planFiles(
                    WorkspaceView(root, listOf(relPath)),
                    relPath,
                    RunStore(rootResolver(folder)).profiles,
                    declarations.hasTests(relPath),
                )
            // Each planned entry is refined against the indexed declarations, but launch options
            // are built only for the first plan's profile.
            val plans = planned.plans.map { declarations.planForFile(relPath, it) }
            val withPlans = planned.copy(plans = plans)
            val profile = withPlans.plans.firstOrNull()?.profile
            if (profile != null) {
                withPlans.copy(options = declarations.buildLaunches(relPath, profile))
            } else {
                withPlans
            }
        }

    override suspend fun saveProfile(folder: Path, profile: UnitTestProfile) {
        lock.withLock {
            // Validation and the write happen under the lock, so a save cannot interleave with a
            // run starting.
            requireValidProfile(folder, profile)
            runInterruptible(Dispatchers.IO) { RunStore(rootResolver(folder)).saveProfile(profile) }
        }
    }

    override suspend fun listAttempts(folder: Path): List<UnitTestAttempt> =
        runInterruptible(Dispatchers.IO) { RunStore(rootResolver(folder)).listAttempts() }

    override fun observeAttempts(folder: Path): MutableStateFlow<UnitTestAttempt?> {
        val path = normalizeFolder(folder)
        // The state is created on demand, so a caller can subscribe before any run and receive
        // attempts that runAttempt later publishes on this same flow.
        return runStates.computeIfAbsent(path) { RunState() }.attempt
    }

    override suspend fun getChangedCoverage(folder: Path, baseRef: String, headRef: String, runId: String): ChangedCoverage =
        runInterruptible(Dispatchers.IO) {
            // Reads only the stored attempt, never the live one, so a run whose result has not
            // been stored yet cannot be used here.
            val attempt = RunStore(rootResolver(folder)).getAttempt(runId)
            ChangedCoverage.collectChanged(folder, baseRef, headRef, attempt.coverage)
        }

    override suspend fun readTestSource(folder: Path, runId: String): String =
        runInterruptible(Dispatchers.IO) {
            // The round trip accepts only canonical lowercase UUID text. Uppercase input parses
            // but prints back lowercase and fails, and any value with path segments is kept out of
            // runDir.
            val id = runCatching { UUID.fromString(runId).toString() }.getOrNull()
            if (id != runId) throw ApiException(400, "Choose a valid run.")
            val log = RunStore(rootResolver(folder)).runDir(runId).resolve("console.log")
            if (!Files.isRegularFile(log)) throw ApiException(404, "This run has no console log.")
            // Logs larger than 8,000,000 bytes are not read; the 413 message points to the file on
            // disk instead.
            if (Files.size(log) > 8_000_000) throw ApiException(413, "Open the full console on disk at $log")
            Files.readString(log)
        }

    override suspend fun buildRadarReport(folder: Path, relPath: String): TestCaseRadarReport =
        runInterruptible(Dispatchers.IO) {
            val store = RunStore(rootResolver(folder))
            TestRadarAnalyzer({ symbol, qualifier -> targetResolver(folder, symbol, qualifier) })
                .analyze(folder, relPath, store.listAttempts())
        }

    override suspend fun listHealthFindings(folder: Path): List<TestHealthFinding> {
        val job = progress.begin(Work("test-health", "Test health scan", folder.toString()))
        try {
            // Static findings from test-looking paths are joined with mixed outcomes found across
            // stored attempts.
            val findings = runInterruptible(Dispatchers.IO) {
                val scanner = TestHealthScanner()
                val root = folder.toRealPath()
                val testFiles = fileLister(folder).filter { TestPathMatcher.isTestPath(it) }
                scanner.scanFiles(root, testFiles) +
                    OutcomeChanges.findMixedOutcomes(RunStore(rootResolver(folder)).listAttempts())
            }
            job.note("${findings.size} candidates for review")
            return findings
        } catch (e: CancellationException) {
            job.cancel(); throw e
        } catch (e: Exception) {
            job.fail(e.message ?: "Could not inspect the tests."); throw e
        }
    }

    /**
     * Brings a source-bound profile onto the test's current definition. A matching version
     * returns the profile unchanged; a change re-discovers the launches and re-points the arguments.
     */
    fun resolveProfile(folder: Path, base: UnitTestProfile, source: TestSource): UnitTestProfile {
        val root = folder.toRealPath()
        // The bound file must resolve inside the folder, be a regular file and be at most
        // 2,000,000 bytes, otherwise a 409 is raised.
        val file =
            runCatching { root.resolve(source.file).toRealPath() }.getOrNull()
                ?.takeIf { it.startsWith(root) && Files.isRegularFile(it) && Files.size(it) <= 2_000_000 }
                ?: throw ApiException(409, "${source.file} is no longer in the folder.")
        // The version is compared with the SHA-256 hex of the current bytes, and an unchanged file
        // returns base untouched.
        if (CoverageEnricher.sha256Hex(Files.readAllBytes(file)) == source.version) return base
        val launches =
            TestDeclarations(root) { name -> indexer(folder, name) }.buildLaunches(source.file, base)
        // Tried in order: the same args, then a single launch with the same name, then the
        // narrowest launch of matching class scope whose range overlaps. For source 10..20 with
        // launches 5..30 and 12..18, the widths are 25 and 6, so 12..18 wins.
        val launch =
            launches.firstOrNull { it.args == base.args }
                ?: launches.singleOrNull { it.name == base.name }
                ?: launches.filter { (it.scope == "class") == (base.runScope == "class") }
                    .filter { it.source.first <= source.last && it.source.last >= source.first }
                    .minByOrNull { it.source.last - it.source.first }
                ?: return base.copy(target = null)
        // When matched by args or name, the identity stays and only the target moves; otherwise
        // the profile adopts the launch's name and args too.
        return if (launch.args == base.args || launch.name == base.name) {
            base.copy(target = launch.source)
        } else {
            base.copy(name = launch.name, args = launch.args, target = launch.source)
        }
    }

    override suspend fun runAttempt(folder: Path, profile: UnitTestProfile, suite: String, case: String): UnitTestAttempt =
        lock.withLock {
            requireValidProfile(folder, profile)
            // A source-bound profile is re-synced first, and profileResolver then works on that
            // result.
            val resolved =
                profile.target?.let { source ->
                    runInterruptible(Dispatchers.IO) { resolveProfile(folder, profile, source) }
                } ?: profile
            val runnableProfile =
                runInterruptible(Dispatchers.IO) { profileResolver(folder, resolved) }
            // A case needs a "{case}" placeholder to substitute into. Without one the
            // profile can only run its fixed selection.
            if (case != "" && runnableProfile.selectorArgs.none { it.contains("{case}") }) {
                throw ApiException(400, "This profile only runs its configured scope.")
            }
            val path = normalizeFolder(folder)
            val state = runStates.computeIfAbsent(path) { RunState() }
            // Only one run per normalized folder. The check runs under the lock, so two runAttempt
            // calls cannot both pass it. A run whose ended attempt is published no longer counts.
            if (state.job?.isCompleted == false && state.attempt.value.let { it != null && it.ended == null }) {
                throw ApiException(409, "A test run is already in progress.")
            }
            // A fresh random UUID has the canonical form that readTestSource and the run directory
            // expect.
            val runId = UUID.randomUUID().toString()
            val trace = if (runnableProfile.trace) runner.readTrace(folder, runId) else null
            // owned becomes true only once the launched job exists; until then this call is
            // responsible for cleaning up the trace.
            var owned = false
            try {
                val attempt =
                    UnitTestAttempt(
                        runId,
                        folder.toString(),
                        runnableProfile,
                        System.currentTimeMillis(),
                        runnableProfile.preview,
                        recording = trace?.recording,
                    )
                val store = RunStore(rootResolver(folder))
                // Publishing before the launch lets observers and the in-progress check see the
                // run at once.
                state.attempt.value = attempt
                val progressEntry = progress.begin(Work("unit-tests", "Unit tests", folder.toString()))
                state.job =
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        var keepTrace = false
                        val finished =
                            try {
                                yield()
                                val files = runInterruptible(Dispatchers.IO) { fileLister(folder) }
                                // After files are listed the trace goes to attemptRunner, so the
                                // finally block cleans it only when failure or cancellation came
                                // earlier.
                                keepTrace = true
                                // Each intermediate attempt from the runner replaces the published
                                // value, so observers follow progress.
                                attemptRunner.runAttempt(folder, store.runDir(attempt.id), attempt, files, suite, case, trace) { state.attempt.value = it }
                            } catch (e: CancellationException) {
                                // A cancel, for example from cancelRun, ends as the latest
                                // published attempt stamped with an end time and status
                                // "canceled"; other errors become "failed" with their message.
                                state.attempt.value!!.copy(ended = System.currentTimeMillis(), status = "canceled")
                            } catch (e: Exception) {
                                state.attempt.value!!.copy(ended = System.currentTimeMillis(), status = "failed", note = e.message ?: "The command failed.")
                            } finally {
                                if (!keepTrace && trace != null) {
                                    withContext(NonCancellable) { cleanUpTrace(this@UnitTestRunner, trace) }
                                }
                            }
                        // NonCancellable lets completeRun store the result and settle the progress
                        // entry even after the job is cancelled.
                        withContext(NonCancellable + Dispatchers.IO) {
                            completeRun(store, finished, state, object : ResultListener {
                                override fun onCanceled() = progressEntry.cancel()
                                override fun onFailed(message: String) = progressEntry.fail(message)
                                override fun onStatus(status: String) = progressEntry.settle(status, finished.note)
                            })
                        }
                    }
                owned = true
                attempt
            } finally {
                // This covers failures before the launch, such as in progress.begin, and releases
                // the trace the launched job never took.
                if (!owned && trace != null) {
                    withContext(NonCancellable) { cleanUpTrace(this@UnitTestRunner, trace) }
                }
            }
        }

    // Reruns the failed tests of a finished run.
    override suspend fun rerunFailed(folder: Path, runId: String): UnitTestAttempt {
        // A live attempt with this id that has not ended is still running.
        val live = runStates[normalizeFolder(folder)]?.attempt?.value?.takeIf { it.id == runId }
        if (live != null && live.ended == null) {
            throw ApiException(409, "A test run is already in progress.")
        }
        val attempt =
            live ?: runInterruptible(Dispatchers.IO) { RunStore(rootResolver(folder)).getAttempt(runId) }
        // Missing cases count as none, which leads to the 409 below.
        val failed = (attempt.cases ?: emptyList()).filter { it.status == CaseStatus.FAILED }
        if (failed.isEmpty()) throw ApiException(409, "This run has no failed tests.")
        val base = attempt.profile
        val planned = TestCommand(base.toolchain, base.cwd, base.args)
        // A missing framework handler and a null argument list both end in the same 409.
        val args =
            runInterruptible(Dispatchers.IO) {
                frameworks.findFor(planned)?.rerunArgsForAll(planned, failed, folder.toRealPath())
            } ?: throw ApiException(409, "This test runner cannot run only the failed tests. Rerun the whole run instead.")
        // Clearing target and selectorArgs makes runAttempt skip source re-sync, and the empty
        // case passes the placeholder check.
        val rerun = base.copy(args = args, selectorArgs = emptyList(), target = null, runScope = "failed")
        return runAttempt(folder, rerun, "", "")
    }

    override suspend fun cancelRun(folder: Path, runId: String) = lock.withLock {
        // Only cancels the run with the given id.
        val state = runStates[normalizeFolder(folder)]
        // A stale or foreign id does nothing. A match cancels the job, which then records a
        // canceled attempt.
        if (state?.attempt?.value?.id == runId) state.job?.cancel()
    }

    /** Real path of the folder, or its normalized absolute path when it cannot be resolved. */
    private fun normalizeFolder(folder: Path): Path =
        runCatching { folder.toRealPath() }.getOrElse { folder.toAbsolutePath().normalize() }

    private suspend fun requireValidProfile(folder: Path, profile: UnitTestProfile) =
        runInterruptible(Dispatchers.IO) {
            // When the check fails, the lazy message block throws the ApiException itself, so
            // callers see a 400 rather than an IllegalArgumentException.
            require(profile.name.isNotBlank() && profile.args.firstOrNull()?.isNotBlank() == true) {
                throw ApiException(400, "Name the framework and supply a test command.")
            }
            // The working directory must resolve, symlinks included, to a directory inside the
            // folder's real path.
            runCatching { folder.resolve(profile.cwd).toRealPath() }
                .getOrNull()
                ?.takeIf { it.startsWith(folder.toRealPath()) && Files.isDirectory(it) }
                ?: throw ApiException(400, "Choose a working directory inside the open folder.")
        }

    override suspend fun findAttempt(folder: Path, attemptId: String): UnitTestAttempt =
        runStates[normalizeFolder(folder)]?.attempt?.value?.takeIf { it.id == attemptId }
            ?: runInterruptible(Dispatchers.IO) { RunStore(rootResolver(folder)).getAttempt(attemptId) }

    override suspend fun deleteAttempt(folder: Path, attemptId: String) {
        val state = runStates[normalizeFolder(folder)]
        val live = state?.attempt?.value?.takeIf { it.id == attemptId }
        // An unfinished live attempt cannot be deleted, while an ended one is removed from the
        // store and then from live state.
        if (live != null && live.ended == null) throw ApiException(409, "This run is still in progress.")
        runInterruptible(Dispatchers.IO) { RunStore(rootResolver(folder)).deleteAttempt(attemptId) }
        // The live state lets go of the deleted attempt, so it is no longer found or rerun.
        if (live != null) state.attempt.compareAndSet(live, null)
    }

    /**
     * Cancelling the scope cancels every launched run job; each still completes its result under
     * NonCancellable.
     */
    override fun close() = scope.cancel()

    /**
     * Live state for one folder: the latest published attempt and the job producing it; job is
     * assigned and read under the lock.
     */
    class RunState {
        val attempt = MutableStateFlow<UnitTestAttempt?>(null)
        var job: Job? = null
    }

    companion object {
        /** The runner's trace client. */
        fun runnerOf(runner: UnitTestRunner): TraceSource = runner.runner
    }
}
