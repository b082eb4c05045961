/*
 * Computes a line-level diff between two Text buffers with java-diff-utils and renders it as
 * unified-style blocks, as side-by-side columns, or as annotated before/after fragments. Data
 * splits each buffer into Line objects whose equality rests only on a key string, so
 * DiffUtils.diff matches lines by that content; each Line also keeps a display copy with visible
 * markers. The constructor builds both Data objects, then the line patch, then one Hunk per delta.
 * CHANGE hunks run a second, character-level diff that annotateChange and getBeforeAndAfter use to
 * place faces and split the hunk into line-aligned pairs.
 */
package cps.util;

import difflib.Chunk;
import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Diff
{
    /**
     * Marker inserted before the final newline of each Line's display text; carriage returns in
     * that text become carriageReturnSymbol.
     */
    private static char newlineMark = '\u2193';
    private static char formFeedSymbol = '\u240c';
    private static char carriageReturnSymbol = '\u240d';

    public static class Data
    {
        private Text text;
        private List<Line> lines;

        public class Line
        {
            private int from, to;
            private String str;
            private Text text;

            /**
             * Captures source positions [from, to). str, the key for equals and hashCode, is taken
             * before the newline marker is added, so the marker never affects matching. With
             * intervals present and ignoreProperty false, str comes from bufferStringWithProperty
             * for Face instead of the plain buffer string.
             */
            public Line(Text source, int from, int to, boolean ignoreProperty)
            {
                this.from = from;
                this.to = to;
                this.text = source.subText(from, to);
                // Each carriage return in the copy is overwritten in place; the search leaves
                // point after the match, hence point() - 1.
                while (this.text.searchForward("\r"))
                    this.text.setChar(this.text.point() - 1, carriageReturnSymbol);
                if (this.text.intervals != null && !ignoreProperty) {
                    str = this.text.bufferStringWithProperty(Text.Face.class);
                }
                else {
                    str = this.text.bufferString();
                }
                // A last line with no newline gets one, and the marker goes in before it, so every
                // display text ends with the marker and a newline.
                this.text.endOfBuffer();
                if (text.precedingChar() != '\n')
                    text.insert("\n");
                text.forwardChar(-1);
                text.insert(newlineMark);
            }

            /**
             * hashCode and equals both use only str, which keeps them consistent for DiffUtils and
             * hash-based collections.
             */
            @Override
            public int hashCode()
            {
                return str.hashCode();
            }

            @Override
            public boolean equals(Object other)
            {
                if (this == other)
                    return true;
                if (other == null)
                    return false;
                if (getClass() != other.getClass())
                    return false;
                return str.equals (((Line) other).str);
            }

            public Text getText() { return text; }
        }

        private Data(Text text) { this(text, false); }

        /**
         * Walks the buffer from its beginning one line at a time until end of buffer. Each Line
         * spans from a line start to the position after forwardLine, so an empty buffer yields no
         * lines. The excursion is closed by try-with-resources after the walk.
         */
        private Data(Text text, boolean ignoreProperty)
        {
            this.text = text;
            lines = new ArrayList<>();

            try (Text.Position p = text.saveExcursion()) {
                text.beginningOfBuffer();
                while (!text.eobp()) {
                    int pos = text.point();
                    text.forwardLine(1);
                    lines.add(new Line(text, pos, text.point(), ignoreProperty));
                }
            }
        }

        public Text getText() { return text; }
        public List<Line> getLines() { return lines; }
    }

    /**
     * Count of unchanged lines kept around changes by makeText and dump; zero or less turns off
     * truncation in makeText.
     */
    private int contextLines;

    public final Data before;
    public final Data after;
    public final String note;
    /**
     * Line count of before, or of after when no before text was given.
     */
    public final int totalLines;

    private final Patch<Data.Line> patch;
    private final List<Hunk> hunks;

    public enum Truncation
    {
        NONE,
        HEAD,
        MIDDLE,
        TAIL
    }

    /**
     * Appends the display texts of lines [from, to), then turns tabs and carriage returns into
     * backslash escapes.
     */
    private void addText(Text text, Data data, int from, int to)
    {
        for (int i = from; i < to; ++i)
            text.insert(data.lines.get(i).getText());
        text.replaceString("\t", "\\t");
        text.replaceString("\r", "\\r");
    }

    public Text makeText(Data data, int from, int to, Truncation tr, Text truncated)
    {
        Text text = new Text();

        // Uses the full range when truncation is off, when the range has fewer than contextLines
        // lines, or when MIDDLE has fewer than 2*contextLines+1 lines, since cutting those would
        // omit nothing.
        if (contextLines <= 0 || to - from < contextLines || Truncation.NONE == tr ||
            (Truncation.MIDDLE == tr && to - from < contextLines * 2 + 1))
            addText(text, data, from, to);
        else if (tr == Truncation.HEAD) {
            // HEAD drops the leading lines, so the marker comes first, followed by the last
            // contextLines lines.
            if (truncated != null) {
                text.insert(truncated).insert("\n");
            }
            addText(text, data, to - contextLines, to);
        }
        else if (tr == Truncation.TAIL) {
            // TAIL keeps the first contextLines lines and puts the marker after them.
            addText(text, data, from, from + contextLines);
            if (truncated != null)
                text.insert(truncated).insert("\n");
        }
        else {
            // MIDDLE keeps both ends and puts the marker between them.
            addText(text, data, from, from + contextLines);
            if (truncated != null)
                text.insert(truncated).insert("\n");
            addText(text, data, to - contextLines, to);
        }

        return text;
    }

    /**
     * One delta of the line patch: copies of the affected before and after lines as Text, their
     * half-open line ranges and, for CHANGE, a character-level patch between the two copies.
     */
    public class Hunk
    {
        public final Delta.TYPE type;
        public final Text beforeText, afterText;
        public final int beforeFromLine, afterFromLine, beforeToLine, afterToLine;
        /**
         * Set only for CHANGE hunks; every other type leaves it null.
         */
        public final Patch<Character> patch;

        /**
         * A matching pair of before and after fragments; the no-argument form shares the hunk's
         * whole texts, and the ranged form takes subTexts of them.
         */
        public class BeforeAndAfter
        {
            public final Text before, after;

            private BeforeAndAfter()
            {
                this.before = beforeText;
                this.after = afterText;
            }

            private BeforeAndAfter(int from1, int to1, int from2, int to2)
            {
                this.before = beforeText.subText(from1, to1);
                this.after = afterText.subText(from2, to2);
            }
        }

        /**
         * Line ranges index into before.lines and after.lines; for DELETE the after range is empty
         * at the revised position. The constructor reads the enclosing Diff's before and after
         * fields and writes sizes to standard error.
         */
        public Hunk(Delta<Data.Line> delta)
        {
            type = delta.getType();
            Chunk<Data.Line> oc = delta.getOriginal();
            beforeFromLine = oc.getPosition();
            beforeToLine = beforeFromLine + oc.getLines().size();
            beforeText = new Text();
            addText(beforeText, before, beforeFromLine, beforeToLine);

            Chunk<Data.Line> rc = delta.getRevised();
            afterFromLine = rc.getPosition();
            afterToLine = (type == Delta.TYPE.DELETE)? afterFromLine: afterFromLine + rc.getLines().size();
            afterText = new Text();
            addText(afterText, after, afterFromLine, afterToLine);
            System.err.printf("making Hunk %d-%d", beforeText.length(), afterText.length());

            // Diffing the characters of the two copies locates changes within lines by offset.
            if (type == Delta.TYPE.CHANGE)
                patch = DiffUtils.diff(getChars(beforeText), getChars(afterText));
            else
                patch = null;

            if (beforeText.toString().equals(afterText.toString()))
                System.err.println("no change diff " + beforeText.toString());
        }

        /**
         * Lists each character from pointMin up to pointMax; the positions in the character patch
         * index into this list.
         */
        private List<Character> getChars(Text txt)
        {
            List<Character> chars = new ArrayList<>();
            for (int i = txt.pointMin(); i < txt.pointMax(); ++i)
                chars.add((char) txt.charAfter(i));
            return chars;
        }

        /**
         * Marks changes with faces. A DELETE hunk's whole before text gets del, and an INSERT
         * hunk's whole after text gets ins. Otherwise, each character delta marks its original
         * span with change or del and its revised span with change or ins, using the list offsets
         * directly as Text positions.
         */
        public void annotateChange(Text.Face del, Text.Face change, Text.Face ins)
        {
            if (Delta.TYPE.DELETE == this.type)
                beforeText.pushTextProperty(beforeText.pointMin(), beforeText.pointMax(), del);
            else if (Delta.TYPE.INSERT == this.type)
                afterText.pushTextProperty(afterText.pointMin(), afterText.pointMax(), ins);
            else {
                for (Delta<Character> delta: patch.getDeltas()) {
                    Delta.TYPE type = delta.getType();
                    Chunk<Character> oc = delta.getOriginal();
                    int from = oc.getPosition();
                    int to = from + oc.getLines().size();
                    // A pure insertion has no characters on the before side, so nothing is marked
                    // there; likewise a deletion marks nothing on the after side.
                    if (Delta.TYPE.INSERT != type)
                        beforeText.pushTextProperty(from, to,
                                                    (Delta.TYPE.CHANGE == type)? change: del);
                    Chunk<Character> rc = delta.getRevised();
                    from = rc.getPosition();
                    to = from + rc.getLines().size();
                    if (Delta.TYPE.DELETE != type)
                        afterText.pushTextProperty(from, to,
                                                   (Delta.TYPE.CHANGE == type)? change: ins);
                }
            }
        }

        /**
         * Splits the hunk into pairs aligned on whole lines, with runs of unchanged lines
         * alternating with groups of changes. Each group starts at the beginning of the line
         * holding its first changed character and ends one past the end of the line holding its
         * last. Non-CHANGE hunks return one pair holding both whole texts.
         */
        public List<BeforeAndAfter> getBeforeAndAfter()
        {
            List<BeforeAndAfter> list = new ArrayList<>();
            if (Delta.TYPE.CHANGE != this.type) {
                list.add(new BeforeAndAfter());
                return list;
            }

            int pointBefore = beforeText.pointMin();
            int pointAfter = afterText.pointMin();
            // pointMax comes from the before text only; the after text's end is read separately
            // for the trailing pair.
            int pointMax = beforeText.pointMax();

            List<Delta<Character>> deltas = patch.getDeltas();
            for (int i = 0; i < deltas.size(); ++i) {
                Delta<Character> delta = deltas.get(i);
                Delta.TYPE type = delta.getType();
                Chunk<Character> oc = delta.getOriginal();
                int fromBefore = oc.getPosition();
                int toBefore = fromBefore + oc.getLines().size();
                beforeText.gotoChar(fromBefore);
                int begBefore = beforeText.lineBeginningPosition();
                Chunk<Character> rc = delta.getRevised();
                int fromAfter = rc.getPosition();
                int toAfter = fromAfter + rc.getLines().size();
                afterText.gotoChar(fromAfter);
                int begAfter = afterText.lineBeginningPosition();

                // Lines between the previous group and this one become their own unchanged pair.
                if (pointBefore < begBefore) {
                    list.add(new BeforeAndAfter(pointBefore, begBefore, pointAfter, begAfter));
                    pointBefore = begBefore;
                    pointAfter = begAfter;
                }

                boolean stopFound = false;
                int endBefore = toBefore, endAfter = toAfter;
                // Merges following deltas into the current group while the next one starts on or
                // before the end of the line where the group now ends; toBefore and toAfter then
                // move to that delta's end.
                for ( ; i + 1 < deltas.size(); ++i) {
                    beforeText.gotoChar(toBefore);
                    int eol = beforeText.lineEndPosition();
                    oc = deltas.get(i + 1).getOriginal();
                    int nextStop = oc.getPosition();
                    // The next delta begins on a later line, so the group ends one past this
                    // line's end. The after end is offset from toAfter by the same number of
                    // characters; for example, toBefore 4, eol 5 and toAfter 7 give endBefore 6
                    // and endAfter 9.
                    if (eol < nextStop) {
                        stopFound = true;
                        endBefore = eol + 1;
                        endAfter = toAfter + (endBefore - toBefore);
                        break;
                    }
                    else
                        toBefore = nextStop + oc.getLines().size();
                    rc = deltas.get(i + 1).getRevised();
                    toAfter = rc.getPosition() + rc.getLines().size();
                }
                // The last group extends to its line end only when that end lies before pointMax;
                // otherwise it stops at the delta end, and the trailing pair picks up any
                // remainder.
                if (!stopFound) {
                    beforeText.gotoChar(toBefore);
                    int eol = beforeText.lineEndPosition();
                    if (eol < pointMax) {
                        endBefore = eol + 1;
                        endAfter = toAfter + (endBefore - toBefore);
                    }
                }
                pointBefore = endBefore;
                pointAfter = endAfter;
                list.add(new BeforeAndAfter(begBefore, endBefore, begAfter, endAfter));
            }
            // Whatever follows the last group, up to both texts' ends, becomes a final unchanged
            // pair.
            if (pointBefore < pointMax)
                list.add(new BeforeAndAfter(pointBefore, pointMax, pointAfter, afterText.pointMax()));

            return list;
        }
    }

    public Diff(Text beforeText, Text afterText, int cLines)
    { this(beforeText, afterText, cLines, null, false); }

    public Diff(Text beforeText, Text afterText, int cLines, String noteText)
    { this(beforeText, afterText, cLines, noteText, false); }

    /**
     * With a null beforeText, only after is split into lines, with faces kept in the key whatever
     * ignoreProperty says; patch and hunks stay null, so dump and dump2Column require a non-null
     * beforeText.
     */
    public Diff(Text beforeText, Text afterText, int cLines, String noteText,
                boolean ignoreProperty)
    {
        contextLines = cLines;
        note = noteText;
        if (beforeText != null) {
            // before and after are assigned before any Hunk is built, because each Hunk copies
            // lines from them.
            before = new Data(beforeText, ignoreProperty);
            totalLines = before.lines.size();
            after = new Data(afterText, ignoreProperty);
            patch = DiffUtils.diff(before.lines, after.lines);
            hunks = new ArrayList<>();
            for (Delta<Data.Line> delta: patch.getDeltas())
                hunks.add(new Hunk(delta));
        }
        else {
            before = null;
            after = new Data(afterText);
            totalLines = after.lines.size();
            patch = null;
            hunks = null;
        }
    }

    public Patch<Data.Line> getPatch()
    {
        return patch;
    }

    public List<Hunk> getHunks()
    {
        return hunks;
    }

    /**
     * Prints the line patch as unified-diff text. Each block gets an @@ header with 1-based starts
     * and lengths for both sides, then context lines prefixed with a space, removed lines with '-'
     * and added lines with '+'. Nearby deltas share a block, and the header is inserted at the
     * buffer start once the block's end is known.
     */
    public void dump(PrintStream ps)
    {
        Patch<Data.Line> patch = getPatch();
        List<Delta<Data.Line>> deltas = patch.getDeltas();
        // linediff is the running after-minus-before line count. oStart/oEnd and nStart/nEnd bound
        // the open block, with -1 meaning no block yet.
        int linediff = 0;
        Text buf = new Text();

        int oStart = -1, nStart = -1, oEnd = -1, nEnd = -1;

        for (int i = 0; i < deltas.size(); ++i) {
            Delta<Data.Line> delta = deltas.get(i);
            Chunk<Data.Line> oc = delta.getOriginal(),
                             nc = delta.getRevised();
            int start = oc.getPosition();
            System.err.printf("start line = %d\n", start);

            // A new block starts when the gap since the last change could hold both trailing and
            // leading context; for example, with contextLines 3 and oEnd 7, this happens at any
            // start of 13 or more.
            if (oStart >= 0 &&
                start >= oEnd + contextLines * 2)
            {
                System.err.printf("flush block %d-%d\n", oStart + 1, oEnd);
                // Trailing context for the finished block; the gap check ensures these lines
                // exist.
                for (int l = 0; l < contextLines; ++l)
                    buf.printf(" %s", before.lines.get(oEnd + l).str);
                // emit header of previous block
                buf.beginningOfBuffer();
                // Both lengths add contextLines for the trailing context just written; for
                // example, oStart 0, oEnd 7, nStart 0, nEnd 6 and contextLines 3 give @@ -1,10
                // +1,9.
                buf.printf("@@ -%d,%d +%d,%d\n",
                           oStart + 1, oEnd - oStart + contextLines,
                           nStart + 1, nEnd - nStart + contextLines);
                ps.print(buf.toString());
                buf.deleteRegion(0, buf.pointMax());
                // The gap check keeps this start at or past the previous oEnd plus contextLines,
                // so it is never negative.
                oStart = start - contextLines;
                nStart = oStart + linediff;
                for (int l = oStart; l < start; ++l)
                    buf.printf(" %s", before.lines.get(l).str);
            }
            else
            {
                if (oStart < 0) {
                    oStart = Math.max(0, start - contextLines);
                    nStart = oStart;
                }
                System.err.printf("add to block %d-%d\n", oStart + 1, start);
                // Within a block, the unchanged lines from the previous delta's end (or the block
                // start) up to this delta become context.
                for (int l = Math.max(oStart, oEnd); l < start; ++l)
                    buf.printf(" %s", before.lines.get(l).str);
            }

            switch (delta.getType()) {
            case DELETE:
                for (Data.Line line: oc.getLines())
                    buf.printf("-%s", line.str);
                oEnd = start + oc.getLines().size();
                break;
            case CHANGE:
                for (Data.Line line: oc.getLines())
                    buf.printf("-%s", line.str);
                for (Data.Line line: nc.getLines())
                    buf.printf("+%s", line.str);
                oEnd = start + oc.getLines().size();
                break;
            case INSERT:
                for (Data.Line line: nc.getLines())
                    buf.printf("+%s", line.str);
                // An insertion consumes no before lines, so the before end stays at its position.
                oEnd = start;
                break;
            default:
                break;
            }
            // Each delta shifts later after-side lines by its added minus removed count; nEnd maps
            // oEnd through that running total.
            linediff += nc.getLines().size() - oc.getLines().size();

            nEnd = oEnd + linediff;
            System.err.printf("oEnd = %d, nEnd = %d\n", oEnd, nEnd);
        }

        // Closes the last block, with trailing context cut short at the end of before; the after
        // length adds the same limit - oEnd lines.
        if (buf.isEmpty() == false) {
            int limit = Math.min(oEnd + contextLines, before.lines.size());
            for (int l = oEnd; l < limit; ++l)
                buf.printf(" %s", before.lines.get(l).str);

            // emit header followed by diff
            buf.beginningOfBuffer();
            buf.printf("@@ -%d,%d +%d,%d\n",
                       oStart + 1, limit - oStart,
                       nStart + 1, nEnd - nStart + limit - oEnd);

            ps.print(buf.toString());
        }
    }

    /**
     * Lays the patch out side by side: each row has a marker column (a space, or '*' for changed
     * rows), the before line padded to 20 characters, then the after line. Unchanged lines appear
     * on both sides, and changed lines use a red foreground face. Lines of 20 or more characters
     * get no padding, so columns line up only for shorter lines.
     */
    public Text dump2Column()
    {
        Text buf = new Text();
        Text.Face face = new Text.Face(Text.Face.Attribute.FOREGROUND, "red");

        Patch<Data.Line> patch = getPatch();
        List<Delta<Data.Line>> deltas = patch.getDeltas();
        int lastLine = 0;

        for (Delta<Data.Line> delta: deltas) {
            Chunk<Data.Line> oc = delta.getOriginal(),
                             nc = delta.getRevised();
            int start = oc.getPosition();

            // For unchanged lines before this delta, the left copy's last character becomes a
            // space so the row continues with the right copy.
            for (int l = lastLine; l < start; ++l) {
                buf.insert(" ");
                int pos = buf.point();
                buf.insert(before.getLines().get(l).str);
                buf.setChar(buf.point() - 1, ' ');
                // Pads from the characters written since the marker up to 20.
                for (int j = buf.point() - pos; j < 20; ++j)
                    buf.insert(" ");
                buf.insert(before.getLines().get(l).str);
            }

            switch (delta.getType()) {
            case DELETE:
                // Deleted lines fill only the left side and keep their own line ends.
                for (Data.Line line: oc.getLines())
                    buf.insert(" ").insert(face, line.str);
                break;
            case CHANGE:
                int len1 = oc.getLines().size(),
                    len2 = nc.getLines().size();
                // Pairs old and new lines row by row; once one side runs out, its half of the row
                // stays blank.
                for (int i = 0; i < len1 || i < len2; ++i) {
                    buf.insert("*");
                    int pos = buf.point();
                    if (i < len1) {
                        buf.insert(face, oc.getLines().get(i).str);
                        // Drops the left line's last character so the row continues on the same
                        // line.
                        buf.deleteChar(-1);
                    }
                    for (int j = buf.point() - pos; j < 20; ++j)
                        buf.insert(" ");
                    // With no new line left, a newline ends the row.
                    if (i < len2)
                        buf.insert(face, nc.getLines().get(i).str);
                    else
                        buf.insert("\n");
                }
                break;
            case INSERT:
                for (Data.Line line: nc.getLines()) {
                    // Inserted lines skip the 1-character marker column and the 20-character left
                    // column.
                    for (int j = 0; j < 21; j++) buf.insert(' ');
                    buf.insert(face, line.str);
                }
                break;
            default:
                break;
            }
            // Unchanged output resumes after the before lines this delta covered.
            lastLine = start + oc.getLines().size();
        }
        // Emits the unchanged lines after the last delta in the same two-column form.
        while (lastLine < before.lines.size()) {
            buf.insert(" ");
            int pos = buf.point();
            buf.insert(before.getLines().get(lastLine).str);
            buf.setChar(buf.point() - 1, ' ');
            for (int j = buf.point() - pos; j < 20; ++j)
                buf.insert(" ");
            buf.insert(before.getLines().get(lastLine++).str);
        }

        return buf;
    }

    private static void test()
    {
        Text before = new Text();
        Text after = new Text();

        for (int i = 0; i < 20; ++i)
            before.printf("line %d\n", i + 1);
        after.insert(before);

        after.beginningOfBuffer();
        after.searchForward("""
                            line 4
                            line 5
                            """);
        after.deleteRegion(after.matchBeginning(0), after.matchEnd(0));
        after.searchForward("line 7\n");
        after.insert("line 7+1\n");
        after.searchForward("line 17\n");
        after.deleteRegion(after.matchBeginning(0), after.matchEnd(0));
        after.insert("line 17 modified\n");

        Diff diff = new Diff(before, after, 3);
        diff.dump(System.err);
    }

    /**
     * Accepts only --test, which runs test and exits with 0. Any other argument, or an exception,
     * exits with 1; with no arguments nothing happens.
     */
    public static void main(String[] args)
    {
        try {
            for (int i = 0; i < args.length; ++i) {
                switch (args[i]) {
                case "--test":
                    test();
                    System.exit(0);
                }

                System.err.println("Invalid arg: " + args[i]);
                System.exit(1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
