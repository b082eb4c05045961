/*
 * Tests GenericTree navigation and editing, and Tree2D's two sheet layouts, using Node, a minimal
 * tree that stores the position and size Tree2D gives it. createSheet and createTableSheet set x,
 * y, w and h on each Node; the book is written and read back, and cells and merges are checked
 * against those stored values. Traversal with a filter and pre and post visitors, cloning,
 * transposing to Section, truncating and moving children are checked on a small fixed tree.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import cps.ss.SSBook;
import cps.ss.SSSheet;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeTest {
    // the caller's tree class that Tree2D lays out
    static class Node extends GenericTree<Node> implements Tree2D {
        /**
         * Column, row, width and height of the node's cell as set by the layout.
         */
        int x, y, w, h, defaultWidth;
        String label;

        Node(String label, Node... children) {
            this.label = label;
            for (Node c : children)
                addChild(c);
        }
        protected Node self() { return this; }
        public Text getText() { return new Text(label); }
        public int getX() { return x; }
        public void setX(int x) { this.x = x; }
        public int getY() { return y; }
        public void setY(int y) { this.y = y; }
        public int getW() { return w; }
        public void setW(int w) { this.w = w; }
        public int getH() { return h; }
        public void setH(int h) { this.h = h; }
        public int getDefaultWidth() { return defaultWidth; }
        public void setDefaultWidth(int dw) { defaultWidth = dw; }
        /**
         * A node's height is its depth, the number of levels below it.
         */
        public double height() { return getDepth(); }
        public boolean allowOverlappedLayout() { return false; }
        public String getBgColor() { return null; }
        public void setBgColor(String bg) {}
    }

    static Node sample() {
        // Labels with "\n" put their second line in the row below the first.
        return new Node("Root\nall", new Node("A\nalpha"), new Node("Mid", new Node("B"), new Node("C")));
    }

    @Test
    void treeSheetsOpenWithNodesMergesAndBorders(@TempDir Path dir) throws Exception {
        Node tree = sample();
        SSBook book = new SSBook();
        book.addSheet(Tree2D.createSheet(tree, "tree"));
        Node table = sample();
        book.addSheet(Tree2D.createTableSheet(table, "table"));
        String path = dir.resolve("tree.xlsx").toString();
        book.write(path);

        SSBook read = new SSBook(path);
        assertEquals(2, read.numSheets());
        SSSheet sheet = read.getSheet(0);
        assertEquals("tree", sheet.name());
        tree.traverse(n -> {
            String[] lines = n.label.split("\n");
            // Each node's first label line is at (y, x) and any second line at (y + 1, x).
            assertEquals(lines[0], String.valueOf(sheet.getValue(n.getY(), n.getX())), n.label);
            if (lines.length > 1)
                assertEquals(lines[1], String.valueOf(sheet.getValue(n.getY() + 1, n.getX())));
        });
        Node mid = tree.getChildAt(1);
        CellRangeAddress merge = sheet.getMergedRange(mid.getY(), mid.getX());
        assertNotNull(merge);
        // The merge at Mid's cell spans its w columns starting at x.
        assertEquals(mid.getX() + mid.getW() - 1, merge.getLastColumn());
        for (Node n : List.of(tree, mid))   // a parent sits between its first and last child
            assertTrue(n.getChildAt(0).getY() <= n.getY()
                       && n.getY() <= n.getChildAt(n.getChildCount() - 1).getY(), n.label);

        SSSheet tab = read.getSheet(1);
        // In the table layout the root takes no column: Mid is in column 0, its leaves B and C in
        // column 1 at rows 1 and 2, and Mid is merged over those two rows.
        assertEquals("Mid", tab.getValue(table.getChildAt(1).getY(), 0).toString());
        assertEquals("B", tab.getValue(1, 1).toString());
        assertEquals("C", tab.getValue(2, 1).toString());
        assertEquals(new CellRangeAddress(1, 2, 0, 0), tab.getMergedRange(2, 0));
    }

    @Test
    void genericTreeNavigation() {
        Node b, c, a;
        Node root = new Node("R", a = new Node("A"), new Node("M", b = new Node("B"), c = new Node("C")));
        assertEquals(3, root.getLeafCount());
        assertEquals(2, root.getDepth());
        assertEquals(2, b.getLevel());
        assertSame(c, b.getNextSibling());
        assertSame(b, c.getPreviousSibling());
        assertSame(b, a.getNextLeaf());
        assertSame(b.getParent(), b.getSharedAncestor(c));
        assertSame(root, a.getSharedAncestor(c));
        // From A to C is 3 steps, A to R to M to C; a node from another tree gives -1.
        assertEquals(3, a.getDistance(c));
        assertEquals(-1, a.getDistance(new Node("X")));
        assertTrue(root.isAncestorOf(c));

        List<String> order = new ArrayList<>();
        // M fails the filter, so neither M nor its children are visited, and post-visits close in
        // reverse order.
        root.traverse(n -> !n.label.equals("M"), n -> order.add(n.label), n -> order.add("/" + n.label));
        assertEquals(List.of("R", "A", "/A", "/R"), order);

        // The copy is a detached deep clone: no parent, and new nodes below it.
        Node copy = root.clone();
        assertNull(copy.getParent());
        assertNotSame(b, copy.getChildAt(1).getChildAt(0));
        // transpose builds a Section tree of the same shape, so C keeps level 2.
        Section sections = root.transpose(n -> new Section(n.label, null, null, null, null));
        assertEquals("C", sections.findByID("C").getID());
        assertEquals(2, sections.findByID("C").getLevel());

        // Nodes matching the predicate, here B, are removed.
        root.truncate(n -> n.label.equals("B"));
        assertEquals(List.of(c), root.getChildAt(1).getChildren());
        root.getChildAt(1).delChild(c);
        assertTrue(root.getChildAt(1).isLeaf());
        assertNull(c.getParent());

        // Adding a node that is already a child moves it to the end instead of listing it twice.
        root.addChild(a);   // a child moved to the end
        assertEquals(List.of("M", "A"), root.getChildren().stream().map(n -> n.label).toList());
    }
}
