/*
 * Drives an external gnuplot process through its standard input. The constructor starts the
 * process, each plot call writes a complete script, and close ends the input and waits for the
 * process to exit. A chart is either built in code as PlotData holding PlotPoints series, or
 * parsed by plot(Text) from a marked block of a Text buffer and passed to plot(PlotData). After
 * close, writer is null and any further plot throws.
 */
package cps.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Plotter {
    
    /**
     * The gnuplot system property overrides this default executable path.
     */
    private static String plotProgram = System.getProperty("gnuplot", "c://Program Files/gnuplot/bin/gnuplot.exe");

    private ProcessBuilder pb;
    private Process process;
    private BufferedWriter writer;

    public enum PlotStyle {
	LINES, POINTS, DOTS, LINESPOINTS, IMPULSES, LABELS
    }
    

    /**
     * PlotPoints class
     */
    public static class PlotPoints {
	private String title;
	private List<Object> xPoints;
	private List<Object> yPoints;
	/**
	 * Created with the first labelled point; from then on it has one entry per point, with "" for
	 * points without a label.
	 */
	private List<Object> labels;
	private PlotStyle style;

	public PlotPoints(String title) {
	    this(title, PlotStyle.LINESPOINTS);
	}
	public PlotPoints(String title, PlotStyle style) {

	    this.title = title;
	    this.style = style;

	    xPoints = new ArrayList<>();
	    yPoints = new ArrayList<>();
	}

	public void addPoint(Object x, Object y) {
	    addPoint(x, y, null);
	}
	public void addPoint(Object x, Object y, Object label) {
	    xPoints.add(x);
	    yPoints.add(y);
	    if (label != null) {
		if (labels == null)
		    labels = new ArrayList<>();
		// Pads for earlier points so indices match xPoints: two plain points followed by a
		// labelled one give ["", "", label].
		for (int i=labels.size(); i<xPoints.size()-1; i++)
		    labels.add("");
		labels.add(label);
	    }
	    else if (labels != null)
		labels.add("");
	}
    }

    public static class PlotData {
	public String  title;
	public String  xlabel;
	public String  ylabel;
	/**
	 * Position of the title label in gnuplot graph coordinates, where 0 to 1 spans the plot area.
	 */
	public float[] titlePosition = {0.1f,0.5f};
	
	/**
	 * An axis range is written only when both its start and its end are set.
	 */
	public Number xstart;
	public Number xend;
	public Number ystart;
	public Number yend;

	public List<PlotPoints> points = new ArrayList<>();

	/**
	 * Lists each series as dataN followed by (x y) lines, and needs at least one series because
	 * points.get(0) is read first.
	 */
	public String toString() {
	    Text buf = new Text();

	    buf.insert("data0\n");
	    PlotPoints p = points.get(0);
	    for (int i=0; i<p.xPoints.size(); i++) {
		buf.printf("(%s %s)\n", p.xPoints.get(i), p.yPoints.get(i));
	    }
	    for (int j=1; j<points.size(); j++) {
		buf.printf("data%d\n", j);
		p = points.get(j);
		for (int i=0; i<p.xPoints.size(); i++) {
		    buf.printf("(%s %s)\n", p.xPoints.get(i), p.yPoints.get(i));
		}
	    }

	    return buf.toString();
	}
    }
    
    public Plotter() {
    
	// need gnuplot for plotting.
	File execFile = new File(plotProgram);
	if (!execFile.canExecute()) {
	    throw new RuntimeException("gnuplot not found");
	}

	pb = new ProcessBuilder(plotProgram);
	// gnuplot's error output is merged into its standard output.
	pb.redirectErrorStream(true);

	try {
	    process = pb.start();

	    // need output buffer
	    OutputStream out = process.getOutputStream();

	    writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
	}
	catch (IOException e) {
	    throw new RuntimeException("failed to invoke gnuplot");
	}
    }

    /**
     * Close pipe.
     */
    public void close() {
	if (writer != null) {
	    try {
		// Closing the writer ends gnuplot's input so it can exit and waitFor can return; the
		// finally block clears both fields even when either step fails.
		writer.close();
		process.waitFor();
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    } finally {
		writer = null;
		process = null;
	    }
	}
    }

    /**
     * Plot points which are enclosed by <code>##Plot##</code> and <code>##PlotEnd##</code>.
     * <code>##Plot title,xlabel,ylabel##</code> starts the plot,
     * <code>##PlotData data-title##</code> starts a block of points,
     * <code>points_x  points_y</code> is a line of x,y of a point data.
     */
    public boolean plot(Text text) {
	
	// plotter process already stopped.
	if (writer == null)
	    throw new RuntimeException("plot process stopped");

	// Groups 2, 4 and 6 capture the title, x label and y label from the comma-separated parts of
	// the marker.
	if (!text.reSearchForward("##Plot( +([^,#\n]+))?(,([^,#\n]+))?(,([^#\n]+))?##"))
	    return false; // no PlotData.

	// make plot data.
	int pos = text.matchBeginning(0);
	// The text in front of the marker on its line, such as a comment leader, becomes the prefix;
	// the end marker must carry the same prefix.
	int bol = text.lineBeginningPosition();
	String prefix = text.substring(bol, pos);

	PlotData plotData = new PlotData();

	plotData.title = text.matchString(2);
	plotData.xlabel = text.matchString(4);
	plotData.ylabel = text.matchString(6);

	PlotPoints p = null;

	text.forwardLine(1);
	while (!text.eobp() && !text.lookingAt(prefix + "##PlotEnd##")) {
	    // The prefix is skipped by its length only, without checking the text.
	    text.forwardChar(prefix.length());
	    if (text.lookingAt("##PlotData( +([^#]+))?##")) {
		p = new PlotPoints(text.matchString(2));
		plotData.points.add(p);
	    }
	    else if (text.lookingAt("([^ ]+) +(.*)")) {
		p.xPoints.add(text.matchString(1));
		p.yPoints.add(text.matchString(2));
	    }

	    text.forwardLine(1);
	}
	
	return plot(plotData);
    }


    public boolean plot(PlotData plotData) {
	try {
	    Text buf = new Text();
	    
	    // Each call writes a fresh script: clear, the title label in red, axis labels, ranges, and
	    // then each series as an inline datablock $dataN.
	    buf.insert("font \"Meiryo,10\"\n");
	    buf.insert("clear\n");

	    if (plotData.title != null)
		buf.printf("set label \"%s\" at graph %3.2f,%3.2f tc rgb 0xFF0000\n", plotData.title,
			   plotData.titlePosition[0], plotData.titlePosition[1]);
	    
	    if (plotData.xlabel != null)
		buf.printf("set xlabel \"%s\"\n", plotData.xlabel);
	    if (plotData.ylabel != null)
		buf.printf("set ylabel \"%s\"\n", plotData.ylabel);

	    if (plotData.xstart != null && plotData.xend != null)
		buf.printf("set xrange [%s:%s]\n",plotData.xstart, plotData.xend);
	    if (plotData.ystart != null && plotData.yend != null)
		buf.printf("set yrange [%s:%s]\n",plotData.ystart, plotData.yend);
		
	    for (int j=0; j<plotData.points.size(); j++) {

		PlotPoints points = plotData.points.get(j);
		
		buf.printf("$data%d << EOD\n", j);
		// With labels, each point line gets a quoted third column.
		if (points.labels != null) {
		    for (int i=0; i<points.xPoints.size(); i++)
			buf.printf("%s %s \"%s\"\n", points.xPoints.get(i), points.yPoints.get(i),
				   points.labels.get(i));
		}
		else {
		    for (int i=0; i<points.xPoints.size(); i++) {
			buf.printf("%s %s \n", points.xPoints.get(i), points.yPoints.get(i));
		    }
		}
		buf.insert("EOD\n");
	    }

	    // The first series opens the plot command and each later one is appended as ", $dataN";
	    // style names are lowercased, so LINESPOINTS becomes linespoints, and at least one series
	    // is required.
	    String style = plotData.points.get(0).style.name().toLowerCase();
	    buf.insert("plot $data0 with ", style);
	    if (plotData.points.get(0).title != null)
		buf.insert(" title \"", plotData.points.get(0).title, "\"");

	    for (int j=1; j<plotData.points.size(); j++) {
		style = plotData.points.get(j).style.name().toLowerCase();

		buf.printf(", $data%d with %s", j, style);
		if (plotData.points.get(j).title != null)
		    buf.insert(" title \"", plotData.points.get(j).title, "\"");
	    }
		
	    buf.insert("\npause mouse\n");
		
	    System.err.println("plotting with\n" + buf);
	    
	    writer.write(buf.toString());
	    writer.flush();

	} catch (IOException e) {
	    e.printStackTrace();
	    // Returns false here only on a write failure; plot(Text) returns false only when no
	    // ##Plot## marker is found.
	    return false;
	}
	return true;
    }


    /**
     * Plotter test.
     * 
     * @param args <code>java Plotter data-file</code>
     */
    public static void main(String... args) {
	try {
	    // Plots the first ##Plot## block of the file named by the first argument.
	    File file = new File(args[0]);
	    Text text = new Text(file);

	    Plotter plotter = new Plotter();
	    plotter.plot(text);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
