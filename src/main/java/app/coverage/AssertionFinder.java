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
     * The language and library list are passed in, so one implementation can serve several
     * languages. The two line numbers delimit the test within the parsed file.
     */
    List<AssertionSite> findAssertions(
            Language language,
            ParsedFile parsed,
            List<ParsedCall> testBodyCalls,
            List<String> assertionLibraries,
            int testStartLine,
            int testEndLine);

    /**
     * Decides whether a single ParsedCall is an assertion.
     */
    boolean isAssertionCall(Language language, ParsedCall call);
}
