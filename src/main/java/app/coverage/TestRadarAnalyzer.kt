/*
 * Builds a per-test-file report that links each declared test method to the production symbols its
 * calls reach, then annotates those symbols with coverage. The report is built in a fixed order.
 * The file is read and hashed, then parsed once to get its outline, tree and declared tests. Calls
 * inside test line ranges are resolved to targets, with constructor calls resolved first so the
 * types they find steer later choices. At most 24 distinct targets then get their source parsed
 * and their branch points classified from coverage. Coverage comes from the first attempt that
 * reports each file and counts only when its hash matches the current bytes.
 */
package app.coverage

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.parse.ParsedCall
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind
import com.altatix.unittests.UnitTestAttempt
import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.radar.BranchPoint
import com.altatix.unittests.radar.BranchStatus
import com.altatix.unittests.radar.CallLocation
import com.altatix.unittests.radar.ResolvedTarget
import com.altatix.unittests.radar.TargetSymbolRadar
import com.altatix.unittests.radar.TestCaseRadarReport
import com.altatix.unittests.radar.TestMethodRadar
import java.nio.file.Files
import java.nio.file.Path

/**
 * For one test file, finds the declared test methods, the calls each makes,
 * and the production symbols those calls reach (declaration range, signature,
 * branch points, and covered statements/branches from the attempts' coverage).
 *
 * Files are read only from inside the real root; a coverage record applies
 * only when its sourceHash matches the file's hash.
 */
class TestRadarAnalyzer(
    /** Looks up candidate targets by (call name, test file path). */
    private val targetFinder: (String, String) -> List<ResolvedTarget>,
    private val branchFinder: BranchFinder = BranchPointAnalyzer(),
    private val assertionFinder: AssertionFinder = DefaultAssertionFinder(),
) {

    /** Entry point: resolves [relPath] inside the real [root] and builds the report. */
    fun analyze(root: Path, relPath: String, attempts: List<UnitTestAttempt>): TestCaseRadarReport {
        // Real paths resolve symlinks, so the startsWith check below compares the true location of
        // the file against the true root.
        val rootAbs = root.toRealPath()
        // A path that does not exist makes toRealPath throw; runCatching turns that into null,
        // which takes the early exit.
        val resolved = runCatching { rootAbs.resolve(relPath).toRealPath() }.getOrNull()
        if (resolved == null || !resolved.startsWith(rootAbs) ||
            !Files.isRegularFile(resolved) ||
            Files.size(resolved) > 2_000_000L
        ) {
            // Unreadable, outside-root or oversized files (over 2,000,000 bytes) get an unparsed
            // report with no hash.
            return TestCaseRadarReport(relPath, "", false, emptyList(), emptyList())
        }
        // Detection is by relPath; an unknown language also yields the bare unparsed report.
        val language = Language.detect(relPath, { "" })
            ?: return TestCaseRadarReport(relPath, "", false, emptyList(), emptyList())

        // The hash is taken over the raw bytes before decoding, because matchedCoverage compares
        // it with a coverage record's sourceHash.
        val bytes = Files.readAllBytes(resolved)
        val hash = CoverageEnricher.sha256Hex(bytes)
        val text = String(bytes, Charsets.UTF_8)
        val lines = text.lines()

        // Both vars are filled only from inside the parse callback, and only when the callback's
        // language equals the detected one.
        var declaredTestsByLanguage: List<DeclaredTest> = emptyList()
        var parsedFile: ParsedFile? = null
        val outline = SafeRunner.call {
            SourceReader.parse(relPath, language, text) { parsedLanguage, parsed ->
                if (parsedLanguage == language) {
                    parsedFile = parsed
                    if (ElementSupport.supports(language)) {
                        declaredTestsByLanguage = ElementSupport.declaredTests(language, parsed)
                    }
                }
            }
        }

        // Only declarations of kind TEST get radars; other declared kinds are dropped here.
        val tests = declaredTestsByLanguage.filter { it.kind == TestKind.TEST }
        if (tests.isEmpty() && !TestPathMatcher.isTestPath(relPath)) {
            val tree = parsedFile
            // With no tree, or a markup language, there is nothing to scan for branches, so only
            // the hash is reported.
            if (tree == null || language in Language.MARKUP) {
                return TestCaseRadarReport(relPath, hash, false, emptyList(), emptyList())
            }
            // coverageAttemptId is set only when the record's hash matched; an unmatched record
            // leaves both it and the coverage null.
            val coverageEntry = indexCoverageByFile(attempts)[relPath]
            val coverage = matchedCoverage(coverageEntry, hash)
            return TestCaseRadarReport(
                relPath = relPath,
                sourceHash = hash,
                parsed = false,
                tests = emptyList(),
                targets = emptyList(),
                coverageAttemptId = if (coverage != null) coverageEntry?.first else null,
                testFileBranches = branchFinder.findBranchPoints(tree, 1, lines.size)
                    .map { classifyBranch(it, coverage) },
                testFileCoverage = coverage,
            )
        }

        // One call pass for the whole file, attributed to test ranges by line.
        // Reuse the parsed tree when available.
        val tree = parsedFile
        // Calls to names the test file declares itself are excluded below, so local helpers never
        // become targets.
        val fileSymbolNames = outline.symbols.map { it.name }.toSet()
        // Calls come from the tree when one exists, otherwise from the outline's own call list.
        val calls = if (tree != null) {
            SourceReader.extractCalls(language, tree)
        } else {
            outline.calls
        }
        // Assertions are searched per test range; without a tree every test gets an empty list.
        val assertionsByTest = tests.associateWith { test ->
            if (tree != null) {
                assertionFinder.findAssertions(language, tree, calls, lines, test.first, test.last)
            } else {
                emptyList()
            }
        }
        // outline.symbols already contains the file's own declarations — those are never "targets".
        val inTestCalls = calls.filter { c ->
            c.name !in fileSymbolNames &&
                !assertionFinder.isAssertionCall(language, c) &&
                tests.any { c.line in it.first..it.last }
        }

        // Targets referenced by each test, deduped by (file, startLine, qualified).
        val targetsByKey = LinkedHashMap<String, ResolvedTarget>()
        // Maps each target key to the names of the tests that reach it, in first-seen order.
        val testsByKey = LinkedHashMap<String, LinkedHashSet<String>>()
        // Type and owner names found so far; resolveTarget adds 60 to candidates whose owner or
        // name is in this set.
        val knownTypeNames = HashSet<String>()
        // Call name to the type target chosen for it, reused by every test so the same name
        // resolves alike.
        val targetsByName = LinkedHashMap<String, ResolvedTarget>()
        // Constructor calls go first so the types they reach seed knownTypeNames before any other
        // call is scored.
        for (call in inTestCalls.filter { it.constructs }) {
            val target = resolveTarget(call, relPath, knownTypeNames) ?: continue
            targetsByName[call.name] = target
            knownTypeNames += target.name
            if (target.owner.isNotBlank()) knownTypeNames += target.owner
        }
        // Capitalized non-constructing calls, such as a bare `Foo(...)`, are kept only if they
        // resolve to a type kind, so a function that merely starts with a capital is not cached
        // here.
        for (call in inTestCalls.filter { !it.constructs && it.name.firstOrNull()?.isUpperCase() == true }) {
            if (call.name in targetsByName) continue
            val target = resolveTarget(call, relPath, knownTypeNames)
            if (target != null && target.kind in TYPE_KINDS) {
                targetsByName[call.name] = target
                knownTypeNames += target.name
            }
        }

        // Each test walks every in-test call and keeps those inside its own first..last range.
        val testRadars = tests.map { test ->
            val seen = LinkedHashSet<String>()
            val seenCalls = HashSet<Pair<Int, String>>()
            val callLocations = ArrayList<CallLocation>()
            for (call in inTestCalls) {
                if (call.line !in test.first..test.last) continue
                // Cached type targets win; any other call is resolved afresh with the type names
                // learned above.
                val target = targetsByName[call.name]
                    ?: resolveTarget(call, relPath, knownTypeNames)
                    ?: continue
                // A key looks like "src/main/app/Foo.kt:12:app.Foo", so overloads in one file stay
                // distinct by start line.
                val key = targetKey(target)
                // putIfAbsent keeps the first target seen for a key; targetsByKey also fixes the
                // order used for the 24-target cap.
                targetsByKey.putIfAbsent(key, target)
                testsByKey.getOrPut(key) { LinkedHashSet() }.add(test.name)
                seen += key
                // Dedupe on the identifier's line and name, not the whole call.
                if (seenCalls.add(call.nameLine to call.name)) {
                    callLocations += CallLocation(
                        callee = call.name,
                        line = call.nameLine,
                        column = call.nameColumn,
                        targetKey = key,
                    )
                }
            }
            TestMethodRadar(
                name = test.name,
                startLine = test.first,
                endLine = test.last,
                assertions = assertionsByTest[test].orEmpty(),
                callTargetKeys = seen.toList(),
                calls = callLocations.sortedWith(compareBy({ it.line }, { it.column })),
            )
        }

        // Enrichment: source + coverage per distinct target file, parsed once.
        val coverageByFile = indexCoverageByFile(attempts)
        // Keyed by target file so a file shared by several targets is read and parsed once;
        // getOrPut treats a stored null as absent, so a file that fails to load is attempted again
        // for each of its targets.
        val sourceCache = HashMap<String, SourceEntry?>()
        // Only the first 24 keys in discovery order are enriched; a target whose source fails to
        // load is dropped from the list.
        val enriched = targetsByKey.entries.take(24).mapNotNull { (key, target) ->
            val source = sourceCache.getOrPut(target.file) {
                loadSource(rootAbs, target.file, coverageByFile[target.file])
            }
            source ?: return@mapNotNull null
            // Branch points are scanned only within the target's declaration range.
            val branches = branchFinder.findBranchPoints(source.tree, target.startLine, target.endLine)
                .map { classifyBranch(it, source.coverage) }
            // first is covered and second is total, both zero when the source has no matched
            // coverage.
            val covered = countCoveredLines(target.startLine, target.endLine, source.coverage)
            TargetSymbolRadar(
                key = key,
                name = target.name,
                qualified = target.qualified,
                kind = target.kind,
                file = target.file,
                startLine = target.startLine,
                endLine = target.endLine,
                signature = target.signature,
                referencedBy = testsByKey[key]?.toList().orEmpty(),
                branchHit = branches.count { it.status == BranchStatus.HIT },
                branchPartial = branches.count { it.status == BranchStatus.PARTIAL },
                branchMissed = branches.count { it.status == BranchStatus.MISSED },
                branchUnmeasured = branches.count { it.status == BranchStatus.UNMEASURED },
                coveredLines = covered.first,
                totalLines = covered.second,
                measured = source.coverage != null,
                branches = branches,
            )
        }

        // The attempt id comes from the first enriched target that has matched coverage, or null
        // if none does.
        val coverageAttemptId = enriched.firstOrNull { it.measured }
            ?.let { coverageByFile[it.file]?.first }
        return TestCaseRadarReport(relPath, hash, true, testRadars, enriched, coverageAttemptId)
    }

    /**
     * Picks one candidate for a call by a summed score, excluding the test file itself and every
     * other test path.
     */
    private fun resolveTarget(
        call: ParsedCall,
        testRelPath: String,
        knownTypeNames: Set<String>,
    ): ResolvedTarget? {
        val candidates = targetFinder(call.name, testRelPath)
            .filter { it.file != testRelPath && !TestPathMatcher.isTestPath(it.file) }
        if (candidates.isEmpty()) return null
        val testDir = testRelPath.substringBeforeLast('/', "")
        // For "FooTests.kt" the chain yields "Foo": removeSuffix("Test") leaves "FooTests"
        // unchanged, then removeSuffix("Tests") strips it.
        val stem = testRelPath.substringAfterLast('/').substringBeforeLast('.')
            .removeSuffix("Test").removeSuffix("Tests").removeSuffix("Spec").removeSuffix("_test")
        // Example: a constructor call in src/test/app/FooTest.kt to class Foo in
        // src/main/app/Foo.kt scores 40 for the stem, 8 for shared "src" and "app", and 20 for a
        // type kind, 68 in all, or 128 once Foo is a known type.
        fun score(t: ResolvedTarget): Int {
            var s = 0
            if (t.owner in knownTypeNames || t.name in knownTypeNames) s += 60
            if (call.receiverType != null && (t.owner == call.receiverType || t.name == call.receiverType)) s += 50
            if (t.file.substringAfterLast('/').substringBeforeLast('.') == stem) s += 40
            s += countSharedPathParts(testDir, t.file.substringBeforeLast('/', ""))
            if (call.constructs && t.kind in TYPE_KINDS) s += 20
            if (!call.constructs && t.kind !in TYPE_KINDS) s += 10
            return s
        }
        // maxByOrNull keeps the first candidate on ties.
        return candidates.maxByOrNull(::score)
    }

    /**
     * Counts target-dir segments found anywhere in the test dir, regardless of position, at 4
     * points each; "src/main/app" against "src/test/app" gives 2 × 4 = 8.
     */
    private fun countSharedPathParts(testDir: String, targetDir: String): Int {
        val a = testDir.split('/').filter { it.isNotEmpty() }
        val b = targetDir.split('/').filter { it.isNotEmpty() }
        return b.count { it in a } * 4
    }

    /** path -> (attemptId, fileCoverage), first attempt per file wins. */
    private fun indexCoverageByFile(
        attempts: List<UnitTestAttempt>,
    ): Map<String, Pair<String, FileCoverage>> {
        // Insertion order follows attempts, and putIfAbsent keeps the first attempt that reports a
        // path.
        val index = LinkedHashMap<String, Pair<String, FileCoverage>>()
        for (a in attempts) {
            if (a.coverage.isEmpty()) continue
            for (fc in a.coverage) {
                index.putIfAbsent(fc.path, a.id to fc)
            }
        }
        return index
    }

    /** Match the coverage record (and yield it) only when its sourceHash matches the file. */
    private fun matchedCoverage(entry: Pair<String, FileCoverage>?, hash: String): FileCoverage? {
        val fc = entry?.second ?: return null
        val expected = fc.sourceHash ?: return null
        // Matching is by prefix in either direction, so a record holding only the leading part of
        // the hash still matches.
        return if (hash.startsWith(expected) || expected.startsWith(hash)) fc else null
    }

    private fun loadSource(
        root: Path,
        file: String,
        coverageEntry: Pair<String, FileCoverage>?,
    ): SourceEntry? {
        // root here is the real root from analyze, so the containment check compares two real
        // paths.
        val resolved = runCatching { root.resolve(file).toRealPath() }.getOrNull() ?: return null
        if (!resolved.startsWith(root) ||
            !Files.isRegularFile(resolved) ||
            Files.size(resolved) > 2_000_000L
        ) return null
        val language = Language.detect(file, { "" }) ?: return null
        // Markup files are never enriched, matching the early exit for markup test files.
        if (language in Language.MARKUP) return null
        val bytes = Files.readAllBytes(resolved)
        val hash = CoverageEnricher.sha256Hex(bytes)
        val tree = SafeRunner.call {
            TreeParser.parse(language.id, String(bytes, Charsets.UTF_8))
        }
        // A hash mismatch keeps the tree but drops the coverage, so the target is still reported,
        // as unmeasured.
        val coverage = matchedCoverage(coverageEntry, hash)
        return SourceEntry(tree, coverage)
    }

    /** (covered, total) statements or lines inside the declaration range. */
    private fun countCoveredLines(startLine: Int, endLine: Int, coverage: FileCoverage?): Pair<Int, Int> {
        if (coverage == null) return 0 to 0
        // Block mode applies only when the record has no per-line hits; a block counts whole if it
        // overlaps the range at all, e.g. range 10..20 and block 18..25 with 3 statements, count
        // 0, gives 0 of 3.
        if (coverage.hits.isEmpty() && coverage.blocks.isNotEmpty()) {
            var covered = 0
            var total = 0
            for (b in coverage.blocks) {
                if (b.first > endLine || b.last < startLine) continue
                total += b.statements
                if (b.count > 0) covered += b.statements
            }
            return covered to total
        }
        // Line mode counts each line with a hit record in range once, e.g. hits {10:2, 11:0, 30:1}
        // over 10..20 gives 1 of 2.
        var covered = 0
        var total = 0
        for ((line, hits) in coverage.hits) {
            if (line !in startLine..endLine) continue
            total += 1
            if (hits > 0) covered += 1
        }
        return covered to total
    }

    /**
     * Classifies a branch point from one file's coverage: a branch counter on
     * its line, else the hit count of its line, else any line hits across its
     * line span, else the statement blocks overlapping it. A branch with no
     * evidence stays UNMEASURED.
     */
    private fun classifyBranch(point: BranchPoint, coverage: FileCoverage?): BranchPoint {
        if (coverage == null) return point.copy(status = BranchStatus.UNMEASURED)

        // A branch counter of hit 1, total 2 gives PARTIAL; hit 0 gives MISSED regardless of
        // total.
        val counter = coverage.branches[point.line]
        val lineHits = coverage.hits[point.line]
        if (counter != null) {
            val status = when {
                counter.hit <= 0 -> BranchStatus.MISSED
                counter.hit < counter.total -> BranchStatus.PARTIAL
                else -> BranchStatus.HIT
            }
            return point.copy(status = status, hit = counter.hit, total = counter.total)
        }

        if (lineHits != null) {
            return point.copy(status = if (lineHits > 0) BranchStatus.HIT else BranchStatus.MISSED)
        }

        // For multi-line branch points, check hits across the whole
        // [point.line, point.endLine] range: any positive hit => HIT,
        // all-zero => MISSED.
        val rangeHits = (point.line..point.endLine).mapNotNull { coverage.hits[it] }
        if (rangeHits.isNotEmpty()) {
            val status = if (rangeHits.any { it > 0 }) BranchStatus.HIT else BranchStatus.MISSED
            return point.copy(status = status)
        }

        if (coverage.blocks.isNotEmpty()) {
            // Blocks overlap if they touch the point's span; with 2 overlapping and 1 executed,
            // status is PARTIAL with hit 1, total 2.
            val relevant = coverage.blocks.filter { it.first <= point.endLine && it.last >= point.line }
            if (relevant.isNotEmpty()) {
                val coveredBlocks = relevant.count { it.count > 0 }
                val status = when {
                    coveredBlocks == relevant.size -> BranchStatus.HIT
                    coveredBlocks > 0 -> BranchStatus.PARTIAL
                    else -> BranchStatus.MISSED
                }
                return point.copy(status = status, hit = coveredBlocks, total = relevant.size)
            }
        }

        return point.copy(status = BranchStatus.UNMEASURED)
    }

    /**
     * file, startLine and qualified name together separate same-named symbols across files and
     * overloads within one file.
     */
    private fun targetKey(target: ResolvedTarget) =
        "${target.file}:${target.startLine}:${target.qualified}"

    /**
     * Pairs a parsed target file with its coverage, or null when the hash did not match.
     */
    private class SourceEntry(val tree: ParsedFile, val coverage: FileCoverage?)

    companion object {
        /**
         * Used both for scoring and for accepting capitalized non-constructing calls as type
         * targets.
         */
        private val TYPE_KINDS = setOf("class", "interface", "object", "struct", "enum", "record", "trait", "type")
    }
}
