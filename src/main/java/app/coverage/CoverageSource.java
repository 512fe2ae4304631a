/*
 * Lists per-file coverage records found at a given path.
 */
package app.coverage;

import com.altatix.unittests.coverage.FileCoverage;

import java.nio.file.Path;
import java.util.List;

public interface CoverageSource {
    List<FileCoverage> listFileCoverage(Path path);
}
