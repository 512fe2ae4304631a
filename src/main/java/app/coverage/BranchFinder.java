package app.coverage;

import com.altatix.unittests.radar.BranchPoint;

import java.util.List;

/**
 * Finds branch points of a parsed file within a line range.
 */
public interface BranchFinder {
    /**
     * Takes the same ParsedFile type as AssertionFinder, so one parse can serve both.
     */
    List<BranchPoint> findBranchPoints(
            ParsedFile parsed, int startLine, int endLine);
}
