/*
 * Declares the operations of a unit-test service, each scoped to a project root Path, covering
 * profiles, test attempts, health findings, changed coverage, test source and radar reports. Every
 * method except observeAttempts uses the Kotlin suspend-function calling convention: the caller
 * supplies a Continuation typed with the real result, and the Object return is either that result
 * or the coroutine-suspended marker.
 */
package app.coverage;

import com.altatix.unittests.FileTestActions;
import com.altatix.unittests.TestHealthFinding;
import com.altatix.unittests.UnitTestAttempt;
import com.altatix.unittests.UnitTestProfile;
import com.altatix.unittests.coverage.ChangedCoverage;
import com.altatix.unittests.radar.TestCaseRadarReport;

import java.nio.file.Path;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface UnitTestService {
    Object listProfiles(Path root, Continuation<? super List<UnitTestProfile>> continuation);
    Object loadFileTestActions(Path root, String relativePath, Continuation<? super FileTestActions> continuation);
    /**
     * Unit-typed continuations, as here and in deleteAttempt and cancelRun, report completion only
     * and carry no value.
     */
    Object saveProfile(Path root, UnitTestProfile profile, Continuation<? super Unit> continuation);
    /**
     * The test to run is named by className and methodName under the given profile, and the new
     * attempt comes back as the suspend result.
     */
    Object runAttempt(Path root, UnitTestProfile profile, String className, String methodName, Continuation<? super UnitTestAttempt> continuation);
    Object findAttempt(Path root, String attemptId, Continuation<? super UnitTestAttempt> continuation);
    Object deleteAttempt(Path root, String attemptId, Continuation<? super Unit> continuation);
    Object listAttempts(Path root, Continuation<? super List<UnitTestAttempt>> continuation);
    /**
     * The only non-suspending method here; it returns a Flow of attempts instead of a single
     * value.
     */
    Flow<UnitTestAttempt> observeAttempts(Path root);

    Object listHealthFindings(Path root, Continuation<? super List<TestHealthFinding>> continuation);

    Object getChangedCoverage(Path root, String base, String head, String runId, Continuation<? super ChangedCoverage> continuation);

    Object readTestSource(Path root, String runId, Continuation<? super String> continuation);

    Object buildRadarReport(Path root, String relativePath, Continuation<? super TestCaseRadarReport> continuation);

    Object rerunFailed(Path root, String attemptId, Continuation<? super UnitTestAttempt> continuation);

    Object cancelRun(Path root, String attemptId, Continuation<? super Unit> continuation);
}
