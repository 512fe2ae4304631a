package app.coverage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of a parsed syntax tree, copied out of the native tree. {@code type} and {@code field}
 * are the grammar's own node type and field name; lines are 1-based ({@code line} is the start
 * line), {@code column} is the 1-based character column of the start, and the offsets are
 * character offsets into the parsed text.
 */
public record SyntaxNode(
        String type,
        String field,
        boolean named,
        boolean isMissing,
        int startLine,
        int endLine,
        int line,
        int column,
        int startOffset,
        int endOffset,
        List<SyntaxNode> children) {

    /** The first child held under the grammar field {@code name}, or null. */
    public SyntaxNode child(String name) {
        for (SyntaxNode c : children) {
            if (name.equals(c.field)) return c;
        }
        return null;
    }

    /** Same as {@link #child}. */
    public SyntaxNode childByField(String name) {
        return child(name);
    }

    /** All nodes below this one, in source (pre-)order. */
    public List<SyntaxNode> descendants() {
        List<SyntaxNode> out = new ArrayList<>();
        ArrayDeque<SyntaxNode> stack = new ArrayDeque<>();
        for (int i = children.size() - 1; i >= 0; i--) stack.push(children.get(i));
        while (!stack.isEmpty()) {
            SyntaxNode n = stack.pop();
            out.add(n);
            for (int i = n.children.size() - 1; i >= 0; i--) stack.push(n.children.get(i));
        }
        return out;
    }

    public SyntaxNode firstNamedChild() {
        for (SyntaxNode c : children) {
            if (c.named) return c;
        }
        return null;
    }
}
