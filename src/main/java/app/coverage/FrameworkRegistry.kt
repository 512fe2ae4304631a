/*
 * Finds the test adapter for a command by asking each registered TestFramework, in list order,
 * whether it matches it; the default registry holds thirteen adapters.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand

class FrameworkRegistry(private val frameworks: List<TestFramework>) {
    /**
     * The first match wins, so the order in createDefault decides ownership when several adapters
     * would claim one command; gives null when none matches.
     */
    fun findFor(command: TestCommand): TestFramework? =
        frameworks.firstOrNull { it.matches(command) }

    companion object {
        fun createDefault(): FrameworkRegistry {
            return FrameworkRegistry(
                listOf(
                    VitestRunner(),
                    JestToolchain(),
                    PlaywrightAdapter(),
                    CypressFramework(),
                    NodeTestRunner(),
                    PytestFramework(),
                    UnittestFramework(),
                    GoTestAdapter(),
                    CargoTestRunner(),
                    SwiftTestFramework(),
                    DenoTestFramework(),
                    NativeTestFramework(),
                    JvmTestSupport(),
                )
            )
        }
    }
}
