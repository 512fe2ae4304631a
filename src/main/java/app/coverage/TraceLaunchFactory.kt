/*
 * Turns a test command and trace settings into a TraceLaunch for Node, Python, Go or an LLDB
 * script. Each builder returns null when its setting is absent or the command does not fit. Each
 * launch carries the trace env. The Node and Go launches add a concurrency or -count=1 flag unless
 * the command already sets one.
 */
package app.coverage

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.trace.TraceLaunch
import com.altatix.unittests.trace.TraceWords

/** Builds trace-enabled test launches. */
object TraceLaunchFactory {
    fun nodeLaunch(command: TestCommand, words: TraceWords): TraceLaunch? {
        val nodeImport = words.nodeImport ?: return null
        val testIndex = command.args.indexOf("--test")
        if (testIndex < 0) return null
        // When no argument sets the concurrency, the flag goes right after --test, so [node,
        // --test, a.js] becomes [node, --test, --test-concurrency=1, a.js].
        val args = command.args
            .takeUnless { args -> args.any { it.startsWith("--test-concurrency") } }
            ?.run { take(testIndex + 1) + "--test-concurrency=1" + drop(testIndex + 1) }
            ?: command.args
        return TraceLaunch(
            args = args,
            env = words.env + ("NODE_OPTIONS" to RuntimeEnv.nodeImportOption(path = nodeImport)),
        )
    }

    fun pythonLaunch(command: TestCommand, words: TraceWords): TraceLaunch? {
        val pythonPath = words.pythonPath ?: return null
        return TraceLaunch(
            args = command.args,
            env = words.env + ("PYTHONPATH" to RuntimeEnv.joinPaths(path = pythonPath)),
        )
    }

    fun goLaunch(command: TestCommand, words: TraceWords): TraceLaunch? {
        if (words.goTool.isEmpty()) return null
        if (command.args.size < 2 || command.args[0].substringAfterLast('/') != "go" || command.args[1] != "test") return null
        val args = command.args
            .takeUnless { args -> args.any { it.startsWith("-count") } }
            ?.run { take(2) + "-count=1" + drop(2) }
            ?: command.args
        // The whole original command, including its go and test words, follows goTool, for example
        // go run, then goTool, then go test -count=1 ./...
        return TraceLaunch(args = listOf("go", "run") + words.goTool + args, env = words.env)
    }

    fun lldbLaunch(script: String, command: TestCommand, words: TraceWords): TraceLaunch? {
        val lldbDriver = words.lldbDriver ?: return null
        return TraceLaunch(
            args = listOf("python3", lldbDriver, script, "--") + command.args,
            env = words.env,
        )
    }
}
