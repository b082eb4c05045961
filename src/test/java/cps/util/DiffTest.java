package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import difflib.Delta;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.Test;

class DiffTest {
    private static Text lines(int n, String... replace) {
        Text t = new Text();
        for (int i = 1; i <= n; i++)
            t.printf("line %d\n", i);
        for (int i = 0; i + 1 < replace.length; i += 2) {
            // Each search starts again from the top, so a pattern hits its first occurrence in the
            // text as already edited by earlier pairs.
            t.beginningOfBuffer();
            t.searchForward(replace[i]);
            t.deleteRegion(t.matchBeginning(0), t.matchEnd(0));
            t.insert(replace[i + 1]);
        }
        return t;
    }

    @Test
    void unifiedDiffOfDeletionInsertionAndChange() {
        Text before = lines(20);
        Text after = lines(20, "line 4\nline 5\n", "", "line 7\n", "line 7\nline 7+1\n",
                           "line 17\n", "line 17 modified\n");
        Diff diff = new Diff(before, after, 3);

        List<Diff.Hunk> hunks = diff.getHunks();
        assertEquals(3, hunks.size());
        assertEquals(Delta.TYPE.DELETE, hunks.get(0).type);
        assertEquals(3, hunks.get(0).beforeFromLine);
        assertEquals(5, hunks.get(0).beforeToLine);
        // A deletion covers no lines of the new text, so its after range is empty.
        assertEquals(hunks.get(0).afterFromLine, hunks.get(0).afterToLine);
        assertEquals(Delta.TYPE.INSERT, hunks.get(1).type);
        assertEquals(5, hunks.get(1).afterFromLine);
        assertEquals(Delta.TYPE.CHANGE, hunks.get(2).type);
        assertEquals("line 17\u2193\n", hunks.get(2).beforeText.toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        diff.dump(new PrintStream(out, true));
        assertEquals("""
            @@ -1,10 +1,9
             line 1
             line 2
             line 3
            -line 4
            -line 5
             line 6
             line 7
            +line 7+1
             line 8
             line 9
             line 10
            @@ -14,7 +13,7
             line 14
             line 15
             line 16
            -line 17
            +line 17 modified
             line 18
             line 19
             line 20
            """, out.toString());
    }

    @Test
    void lastHunkHeaderCountsTheAddedLines() {
        Diff diff = new Diff(lines(10), lines(10, "line 9\n", "line 9\nline 9b\nline 9c\n"), 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        diff.dump(new PrintStream(out, true));
        assertTrue(out.toString().startsWith("@@ -8,3 +8,5\n"), out.toString());
    }

    @Test
    void changedCharactersAreAnnotatedAndSplitByLine() {
        Text before = new Text("alpha\nbeta\ngamma\n");
        Text after = new Text("alpha\nbetA\ngamma\n");
        Diff.Hunk hunk = new Diff(before, after, 1).getHunks().get(0);
        Text.Face del = new Text.Face(Text.Face.Attribute.FOREGROUND, "red");
        Text.Face ins = new Text.Face(Text.Face.Attribute.FOREGROUND, "blue");
        // Only the one differing character, a against A, gets the red face on each side; the rest
        // of the line stays plain.
        hunk.annotateChange(del, del, ins);
        assertEquals("bet<fg=red>a</>\u2193\n", hunk.beforeText.bufferStringWithProperty(Text.Face.class));
        assertEquals("bet<fg=red>A</>\u2193\n", hunk.afterText.bufferStringWithProperty(Text.Face.class));

        // The pairs split the hunk by line; one changed line gives one pair.
        List<Diff.Hunk.BeforeAndAfter> parts = hunk.getBeforeAndAfter();
        assertEquals(1, parts.size());
        assertEquals("beta\u2193\n", parts.get(0).before.toString());
        assertEquals("betA\u2193\n", parts.get(0).after.toString());
    }

    @Test
    void linesDifferingOnlyInFacesAreChanges() {
        Text before = new Text("same\n");
        Text after = new Text();
        after.insert(Text.Face.bold, "same").insert("\n");
        // Only the bold face differs, yet the default form reports a hunk; the five-argument form
        // with null and true reports none for the same pair.
        assertEquals(1, new Diff(before, after, 1).getHunks().size());
        assertEquals(0, new Diff(before, after, 1, null, true).getHunks().size());
    }

    @Test
    void makeTextTruncatesAndDump2ColumnShowsBothSides() {
        Text before = lines(10);
        Diff diff = new Diff(before, lines(10, "line 5\n", "line five\n"), 2);
        Text mark = new Text("...");
        // With context 2, MIDDLE keeps the first two and last two lines with the mark between,
        // HEAD keeps the last two after the mark, and TAIL with a null mark keeps the first two
        // with nothing added.
        assertEquals("line 1\u2193\nline 2\u2193\n...\nline 9\u2193\nline 10\u2193\n",
                     diff.makeText(diff.before, 0, 10, Diff.Truncation.MIDDLE, mark).toString());
        assertEquals("...\nline 9\u2193\nline 10\u2193\n",
                     diff.makeText(diff.before, 0, 10, Diff.Truncation.HEAD, mark).toString());
        assertEquals("line 1\u2193\nline 2\u2193\n",
                     diff.makeText(diff.before, 0, 10, Diff.Truncation.TAIL, null).toString());

        String[] rows = diff.dump2Column().toString().split("\n");
        assertEquals(10, rows.length);
        assertEquals(" line 4" + " ".repeat(14) + "line 4", rows[3]);
        assertEquals("*line 5" + " ".repeat(14) + "line five", rows[4]);

        // an old side longer than the new one: each old line keeps a row of its own
        rows = new Diff(before, lines(10, "line 5\nline 6\n", "line five\n"), 2).dump2Column().toString().split("\n");
        assertEquals(10, rows.length);
        assertEquals("*line 6" + " ".repeat(14), rows[5]);
        assertEquals(" line 7" + " ".repeat(14) + "line 7", rows[6]);
    }
}
