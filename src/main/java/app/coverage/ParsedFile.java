package app.coverage;

/** A parsed source text and its syntax tree. */
public record ParsedFile(SyntaxNode root, String source) {

    /** The source text the node spans. */
    public String textOf(SyntaxNode node) {
        return source.substring(node.startOffset(), node.endOffset());
    }
}
