/*
 * Tests Plotter by pointing the "gnuplot" system property at a shell script that saves its
 * standard input, so the commands Plotter sends can be read back. First a Text with a "% ##Plot
 * title,xlabel,ylabel##" block and two PlotData sections is plotted, then a PlotData built in code
 * with labelled points. plot(Text) returns true for a block and false once no further block
 * follows.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlotterTest {
    @Test
    void plotBlockReachesThePlotProgram(@TempDir Path dir) throws Exception {
        Path saved = dir.resolve("saved.gp");
        Path program = dir.resolve("gnuplot");
        // The script copies its input into saved.gp, overwriting it, so the later check sees only
        // the second plot.
        Files.writeString(program, "#!/bin/sh\ncat > '" + saved + "'\n");
        program.toFile().setExecutable(true);
        System.setProperty("gnuplot", program.toString());

        Text text = new Text("""
            notes
            % ##Plot Growth,year,count##
            % ##PlotData A##
            % 1 10
            % 2 20
            % ##PlotData B##
            % 1 5
            % ##PlotEnd##
            """);
        Plotter plotter = new Plotter();
        assertTrue(plotter.plot(text));
        assertFalse(plotter.plot(text));   // no further block
        plotter.close();

        String sent = Files.readString(saved);
        assertTrue(sent.contains("set label \"Growth\""), sent);
        assertTrue(sent.contains("set xlabel \"year\"\nset ylabel \"count\"\n"), sent);
        // Each data section becomes a $dataN inline block, numbered from 0 in order, with a space
        // after each value.
        assertTrue(sent.contains("$data0 << EOD\n1 10 \n2 20 \nEOD\n$data1 << EOD\n1 5 \nEOD\n"), sent);
        assertTrue(sent.contains("plot $data0 with linespoints title \"A\", $data1 with linespoints title \"B\""), sent);

        Plotter.PlotData data = new Plotter.PlotData();   // a labelled point, then points without labels
        Plotter.PlotPoints points = new Plotter.PlotPoints("C", Plotter.PlotStyle.LABELS);
        points.addPoint(1, 2, "first");
        points.addPoint(2, 3);
        data.points.add(points);
        plotter = new Plotter();
        assertTrue(plotter.plot(data));
        plotter.close();
        // LABELS style adds a quoted third column, empty when a point was added without a label.
        assertTrue(Files.readString(saved).contains("$data0 << EOD\n1 2 \"first\"\n2 3 \"\"\nEOD\n"));
    }
}
