package cps.ss;

import cps.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.util.CellRangeAddress;

public class SSSheet {
	static final int TOP = 0, LEFT = 1, BOTTOM = 2, RIGHT = 3;	// order of the border weights

	private final String name;
	private final Map<Long, SSCell> cells = new TreeMap<>();	// key(row, col) -> cell
	private final Map<Long, int[]> borders = new TreeMap<>();	// drawn borders: key(row, col) -> weights TOP, LEFT, BOTTOM, RIGHT
	private final List<CellRangeAddress> merges = new ArrayList<>();
	private final Map<Integer, Integer> colWidths = new TreeMap<>();	// in characters
	private int defaultColWidth = 8;
	private int nRows, nCols;

	public SSSheet(String name) {
		this.name = name;
	}
	public String name() {
		return name;
	}
	public int numRows() {
		return nRows;
	}
	public int numCols() {
		return nCols;
	}

	public SSCell getCell(int row, int col) {
		if (row < 0 || col < 0) return null;
		return cells.get(key(row, col));
	}
	// null for no cell and for a cell whose text is empty
	public Text getValue(int row, int col) {
		SSCell cell = getCell(row, col);
		return (cell == null || cell.isEmpty()) ? null : cell.getValue();
	}
	public void putCell(SSCell cell, int row, int col) {
		if (row < 0 || col < 0) return;	// outside the sheet
		cells.put(key(row, col), cell);
		nRows = Math.max(nRows, row + 1);
		nCols = Math.max(nCols, col + 1);
	}
	public void putCell(Text value, int row, int col) {
		putCell(new SSCell(value), row, col);
	}
	public void putCell(String value, String style, int row, int col) {
		putCell(new SSCell(value, style), row, col);
	}

	// a later merge replaces the earlier ones it overlaps (POI refuses overlapping merges)
	public void mergeCells(int firstRow, int lastRow, int firstCol, int lastCol) {
		if (Math.min(firstRow, lastRow) < 0 || Math.min(firstCol, lastCol) < 0) return;	// outside the sheet
		CellRangeAddress range = new CellRangeAddress(Math.min(firstRow, lastRow), Math.max(firstRow, lastRow),
				Math.min(firstCol, lastCol), Math.max(firstCol, lastCol));
		merges.removeIf(m -> m.intersects(range));
		merges.add(range);
	}
	public CellRangeAddress getMergedRange(int row, int col) {
		for (CellRangeAddress m : merges)
			if (m.isInRange(row, col))
				return m.copy();
		return null;
	}

	public int getColWidth(int col) {
		return colWidths.getOrDefault(col, defaultColWidth);
	}
	public void setColWidth(int col, int width) {
		if (col >= 0)
			colWidths.put(col, width);
	}
	public void setDefaultColWidth(int width) {
		defaultColWidth = width;
	}

	// a line along one row (the bottom edge of its cells) or one column (the left edge of its cells)
	public void drawBorder(int row1, int row2, int col1, int col2, int weight) {
		if (row1 == row2) {
			for (int col = Math.min(col1, col2); col <= Math.max(col1, col2); col++)
				edge(row1, col, BOTTOM, weight);
		} else {
			for (int row = Math.min(row1, row2); row <= Math.max(row1, row2); row++)
				edge(row, col1, LEFT, weight);
		}
	}
	// the outline of the rectangle row1..row2 x col1..col2
	public void drawBox(int row1, int col1, int row2, int col2, int weight) {
		int top = Math.min(row1, row2), bottom = Math.max(row1, row2);
		int left = Math.min(col1, col2), right = Math.max(col1, col2);
		for (int col = left; col <= right; col++) {
			edge(top, col, TOP, weight);
			edge(bottom, col, BOTTOM, weight);
		}
		for (int row = top; row <= bottom; row++) {
			edge(row, left, LEFT, weight);
			edge(row, right, RIGHT, weight);
		}
	}

	// rows at the top whose non-empty cells are all centred (at least one of them)
	public int detectHeaderLines() {
		int row = 0;
		for (; row < nRows; row++) {
			boolean any = false;
			for (int col = 0; col < nCols; col++) {
				SSCell cell = getCell(row, col);
				if (cell == null || cell.isEmpty()) continue;
				if (!cell.isCentred()) return row;
				any = true;
			}
			if (!any) break;
		}
		return row;
	}

	// for SSBook
	static long key(int row, int col) {
		return ((long) row << 32) | col;
	}
	static int row(long key) {
		return (int) (key >>> 32);
	}
	static int col(long key) {
		return (int) key;
	}
	Map<Long, SSCell> cells() {
		return cells;
	}
	Map<Long, int[]> borders() {
		return borders;
	}
	List<CellRangeAddress> merges() {
		return merges;
	}
	Map<Integer, Integer> colWidths() {
		return colWidths;
	}
	int defaultColWidth() {
		return defaultColWidth;
	}

	private void edge(int row, int col, int side, int weight) {
		if (row < 0 || col < 0) return;	// outside the sheet
		int[] b = borders.computeIfAbsent(key(row, col), k -> new int[4]);
		b[side] = Math.max(b[side], weight);
	}
}
