// Stand-in for the code tool's symbol index behind UnitTestRunner's targetResolver (the index
// itself belongs to the program that loads this library). It finds declarations by name in the
// folder's files, parsing each file with the library's own SourceReader.
package stubs

import app.coverage.SafeRunner
import app.coverage.SourceReader
import com.altatix.sourceparser.Language
import com.altatix.unittests.radar.ResolvedTarget
import java.nio.file.Files
import java.nio.file.Path

class SourceSymbolIndex(private val files: (Path) -> List<String>) {
    /** Declarations named [symbol] in [folder]'s files; the qualifier (the asking test file) is not needed here. */
    fun resolve(folder: Path, symbol: String, qualifier: String): List<ResolvedTarget> =
        files(folder).flatMap { path ->
            val file = folder.resolve(path)
            val language = Language.detect(path) { "" }
            if (language == null || language in Language.MARKUP || !Files.isRegularFile(file)) return@flatMap emptyList()
            val text = Files.readString(file)
            if (symbol !in text) return@flatMap emptyList()
            SafeRunner.call { SourceReader.parse(path, language, text) { _, _ -> } }.symbols
                .filter { it.name == symbol }
                .map {
                    val qualified = listOf(it.owner, it.name).filter(String::isNotEmpty).joinToString(".")
                    ResolvedTarget(it.name, qualified, it.kind, path, it.startLine, it.endLine, it.signature, it.owner)
                }
        }
}
