/*
 * Reads a list of test cases from a path, with a TestRun passed in alongside.
 */
package app.coverage;

import com.altatix.unittests.report.TestCase;
import com.altatix.unittests.report.TestRun;

import java.nio.file.Path;
import java.util.List;

public interface TestCaseReader {
    List<TestCase> readTestCases(Path path, TestRun run);
}
