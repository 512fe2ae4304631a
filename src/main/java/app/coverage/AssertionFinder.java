package app.coverage;

import com.altatix.sourceparser.Language;
import com.altatix.sourceparser.parse.ParsedCall;
import com.altatix.unittests.radar.AssertionSite;

import java.util.List;

/**
 * Language-specific enumeration of assertion call sites in a test.
 */
public interface AssertionFinder {
    /**
     * The language is passed in, so one implementation can serve several languages; the lines are
     * the file's source lines. The two line numbers delimit the test within the parsed file.
     */
    List<AssertionSite> findAssertions(
            Language language,
            ParsedFile parsed,
            List<ParsedCall> testBodyCalls,
            List<String> lines,
            int testStartLine,
            int testEndLine);

    /**
     * Decides whether a single ParsedCall is an assertion.
     */
    boolean isAssertionCall(Language language, ParsedCall call);
}
