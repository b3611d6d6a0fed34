package com.example.tree;

/**
 * Parses the text of its argument with the C front end and prints the tree, two spaces deeper
 * for each level.
 */
public class Main implements TreeVisitor {
    static {
        System.loadLibrary("tree");
    }

    private String indent = "";

    static native Tree.ANode parse(String text);

    public void visit(Tree.ANode node) {
        System.out.println(indent + node.name);
        String outer = indent;
        indent += "  ";
        for (Tree.ANode child = node.firstChild; child != null; child = child.nextSibling) {
            child.accept(this);
        }
        indent = outer;
    }

    public static void main(String[] args) {
        try {
            parse(args.length > 0 ? args[0] : "").accept(new Main());
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
