/*
 * Reads an .xlsx workbook through POI into SSSheet and SSCell objects, and writes such sheets back
 * out as a new .xlsx file. The path constructor reads every sheet: each cell's displayed text, its
 * bold and italic runs, a "c" style when it is centred, its comment, the merges, and the column
 * widths that differ from the default. write() builds a fresh workbook and sets the wb, styles and
 * fonts fields, which writeSheet, cellStyle, font and richText all rely on, so those helpers only
 * work inside write(). Equal style strings and font settings share one POI object through those
 * two caches.
 */
package cps.ss;

import cps.util.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*
 * Styles are "FLAGS|BORDERS|COLOUR" (no '|': FLAGS only).
 * FLAGS: c centred, w wrap, t top-aligned, pN an N-point font.
 * BORDERS: four line weights (0 none, 1 thin, 2 medium, 3 thick) in the order TOP, LEFT, BOTTOM, RIGHT.
 * COLOUR: fill colour, an IndexedColors name (case-insensitive); empty: none.
 * A cell's non-empty parts override those of the book's default style.
 */
public class SSBook {
	private final List<SSSheet> sheets = new ArrayList<>();
	/**
	 * Set only by the path constructor; null for a book built in code.
	 */
	private String fileName;
	/**
	 * Null means every part is empty, so resolve then leaves a cell's empty parts empty.
	 */
	private String defaultStyle;
	// per write
	private XSSFWorkbook wb;
	/**
	 * Keyed by resolved flags, the four border digits and the colour, so each distinct combination
	 * creates one POI style per write.
	 */
	private Map<String, XSSFCellStyle> styles;
	private Map<String, XSSFFont> fonts;

	public SSBook() {
	}
	public SSBook(String path) throws IOException {
		fileName = new File(path).getName();
		try (InputStream in = new FileInputStream(path); XSSFWorkbook book = new XSSFWorkbook(in)) {
			DataFormatter fmt = new DataFormatter();
			// Formula cells give their last stored result, so nothing is evaluated while reading.
			fmt.setUseCachedValuesForFormulaCells(true);
			for (Sheet sheet : book)
				sheets.add(readSheet((XSSFSheet) sheet, book, fmt));
		}
	}
	public String getFileName() {
		return fileName;
	}
	public int numSheets() {
		return sheets.size();
	}
	public SSSheet getSheet(int index) {
		return sheets.get(index);
	}
	public void addSheet(SSSheet sheet) {
		sheets.add(sheet);
	}
	public void setDefaultStyle(String style) {
		defaultStyle = style;
	}

	/**
	 * The caches must exist before writeSheet runs, and the finally block clears them even when
	 * writing fails, after the workbook has been closed.
	 */
	public void write(String path) throws IOException {
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			wb = book;
			styles = new HashMap<>();
			fonts = new HashMap<>();
			for (SSSheet sheet : sheets)
				writeSheet(sheet);
			try (OutputStream out = new FileOutputStream(path)) {
				wb.write(out);
			}
		} finally {
			wb = null;
			styles = null;
			fonts = null;
		}
	}

	/*** reading ***/

	private static SSSheet readSheet(XSSFSheet xs, XSSFWorkbook book, DataFormatter fmt) {
		SSSheet sheet = new SSSheet(xs.getSheetName());
		// The default width is in characters, while getColumnWidth returns 1/256ths of a
		// character, hence the later defWidth * 256.
		int defWidth = xs.getDefaultColumnWidth();
		sheet.setDefaultColWidth(defWidth);
		int maxCol = 0;
		for (Row row : xs) {
			// getLastCellNum is one past the last cell index, or -1 for an empty row, so maxCol
			// ends as the number of columns to check.
			maxCol = Math.max(maxCol, row.getLastCellNum());
			for (Cell c : row) {
				XSSFCell cell = (XSSFCell) c;
				Text text = readValue(cell, book, fmt);
				Comment cmt = cell.getCellComment();
				// A cell with empty text is kept only when it carries a comment.
				if (text.isEmpty() && cmt == null)
					continue;
				SSCell ssCell = new SSCell(text,	// the centred flag is what detectHeaderLines reads
					cell.getCellStyle().getAlignment() == HorizontalAlignment.CENTER ? "c" : null);
				if (cmt != null)
					ssCell.setComment(cmt.getString().getString());
				sheet.putCell(ssCell, cell.getRowIndex(), cell.getColumnIndex());
			}
		}
		for (CellRangeAddress m : xs.getMergedRegions())
			sheet.mergeCells(m.getFirstRow(), m.getLastRow(), m.getFirstColumn(), m.getLastColumn());
		for (int col = 0; col < maxCol; col++) {
			int units = xs.getColumnWidth(col);
			if (units != defWidth * 256)
				sheet.setColWidth(col, Math.round(units / 256f));
		}
		return sheet;
	}

	private static Text readValue(XSSFCell cell, XSSFWorkbook book, DataFormatter fmt) {
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA)
			type = cell.getCachedFormulaResultType();
		// Numbers, dates and booleans come back as their formatted text with no faces.
		if (type != CellType.STRING)
			return new Text(fmt.formatCellValue(cell));
		XSSFRichTextString rts = cell.getRichStringCellValue();
		Text text = new Text(rts.getString());
		Text.Face base = face(book.getFontAt(cell.getCellStyle().getFontIndex()));
		int nRuns = rts.numFormattingRuns();
		// With no formatting runs, the whole text takes the face of the cell style's font, if that
		// face is bold or italic.
		if (nRuns == 0 && base != null && !text.isEmpty())
			text.putTextProperty(0, text.length(), base);
		for (int i = 0; i < nRuns; i++) {
			int from = rts.getIndexOfFormattingRun(i);
			// The run end is clamped so that a run reaching past the text cannot exceed its
			// length.
			int to = Math.min(from + rts.getLengthOfFormattingRun(i), text.length());
			XSSFFont font = rts.getFontOfFormattingRun(i);
			Text.Face face = (font == null) ? base : face(font);	// a run without a font has the cell's
			if (face != null && from < to)
				text.putTextProperty(from, to, face);
		}
		return text;
	}

	private static Text.Face face(Font font) {
		boolean bold = font.getBold(), italic = font.getItalic();
		return bold ? (italic ? Text.Face.boldItalic : Text.Face.bold) : (italic ? Text.Face.italic : null);
	}

	/*** writing ***/

	private void writeSheet(SSSheet sheet) {
		XSSFSheet xs = wb.createSheet(WorkbookUtil.createSafeSheetName(sheet.name()));
		xs.setDefaultColumnWidth(sheet.defaultColWidth());
		for (Map.Entry<Integer, Integer> e : sheet.colWidths().entrySet())
			xs.setColumnWidth(e.getKey(), Math.min(255, Math.max(0, e.getValue())) * 256);
		// the style of each POI cell: put cells resolve with the default style; the free cells of a merge
		// take the style of its first cell (so the merge's outline shows); cells with drawn borders only, none
		Map<Long, String[]> parts = new TreeMap<>();
		for (Map.Entry<Long, SSCell> e : sheet.cells().entrySet())
			parts.put(e.getKey(), resolve(e.getValue().style()));
		for (CellRangeAddress m : sheet.merges()) {
			String[] first = parts.get(SSSheet.key(m.getFirstRow(), m.getFirstColumn()));
			// A merge whose first cell was never put, or that covers one cell, adds no styles to
			// the cells it covers.
			if (first == null || m.getNumberOfCells() < 2) continue;
			for (int row = m.getFirstRow(); row <= m.getLastRow(); row++)
				for (int col = m.getFirstColumn(); col <= m.getLastColumn(); col++)
					parts.putIfAbsent(SSSheet.key(row, col), first);
		}
		for (Long key : sheet.borders().keySet())
			parts.putIfAbsent(key, SSCell.styleParts(null));

		XSSFDrawing drawing = null;
		// The key is row << 32 | col, so the TreeMap visits cells row by row, left to right.
		for (Map.Entry<Long, String[]> e : parts.entrySet()) {
			int r = SSSheet.row(e.getKey()), c = SSSheet.col(e.getKey());
			XSSFRow row = xs.getRow(r);
			if (row == null)
				row = xs.createRow(r);
			XSSFCell cell = row.createCell(c);
			String flags = e.getValue()[0];
			// borders() returns a new array, so raising it below never changes parts that several
			// merged cells share.
			int[] borders = borders(e.getValue()[1]);
			int[] drawn = sheet.borders().get(e.getKey());
			for (int i = 0; drawn != null && i < 4; i++)
				borders[i] = Math.max(borders[i], drawn[i]);	// the heavier wins
			cell.setCellStyle(cellStyle(flags, borders, e.getValue()[2]));
			SSCell ssCell = sheet.cells().get(e.getKey());
			if (ssCell == null)
				continue;
			if (!ssCell.isEmpty())
				cell.setCellValue(richText(ssCell.text(), points(flags)));
			if (ssCell.comment() != null) {
				if (drawing == null)
					drawing = xs.createDrawingPatriarch();
				XSSFClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
				// The comment box starts one column right of the cell and spans three columns and
				// three rows.
				anchor.setCol1(c + 1);
				anchor.setCol2(c + 4);
				anchor.setRow1(r);
				anchor.setRow2(r + 3);
				XSSFComment comment = drawing.createCellComment(anchor);
				comment.setString(new XSSFRichTextString(ssCell.comment()));
				cell.setCellComment(comment);
			}
		}
		for (CellRangeAddress m : sheet.merges())
			if (m.getNumberOfCells() > 1)	// POI refuses a merge of one cell
				xs.addMergedRegion(m);
	}

	private String[] resolve(String style) {
		// Example: default "w|1111|" and style "c" resolve to {"c", "1111", ""}.
		String[] parts = SSCell.styleParts(style), dflt = SSCell.styleParts(defaultStyle);
		for (int i = 0; i < parts.length; i++)
			if (parts[i].isEmpty())
				parts[i] = dflt[i];
		return parts;
	}

	private static int[] borders(String digits) {
		int[] b = new int[4];	// TOP, LEFT, BOTTOM, RIGHT
		// Missing or non-digit positions give 0, and digits above 3 are capped; for example,
		// "12x9" gives {1,2,0,3}.
		for (int i = 0; i < 4 && i < digits.length(); i++)
			b[i] = Character.isDigit(digits.charAt(i)) ? Math.min(3, digits.charAt(i) - '0') : 0;
		return b;
	}

	private static int points(String flags) {
		// Only the first 'p' counts; for example, "cp12w" gives 12, while a bare "p" or no 'p'
		// gives 0.
		int p = flags.indexOf('p'), end = p + 1;
		if (p < 0) return 0;
		while (end < flags.length() && Character.isDigit(flags.charAt(end)))
			end++;
		return (end > p + 1) ? Integer.parseInt(flags.substring(p + 1, end)) : 0;
	}

	private static BorderStyle borderStyle(int weight) {
		switch (weight) {
			case 0: return BorderStyle.NONE;
			case 1: return BorderStyle.THIN;
			case 2: return BorderStyle.MEDIUM;
			// Covers 3, the largest weight borders() produces.
			default: return BorderStyle.THICK;
		}
	}

	private XSSFCellStyle cellStyle(String flags, int[] b, String colour) {
		// Example key: "c|1020|yellow".
		String key = flags + "|" + b[0] + b[1] + b[2] + b[3] + "|" + colour;
		XSSFCellStyle cs = styles.get(key);
		if (cs != null)
			return cs;
		cs = wb.createCellStyle();
		String letters = flags.replaceAll("p[0-9]*", "");
		if (letters.indexOf('c') >= 0) cs.setAlignment(HorizontalAlignment.CENTER);
		if (letters.indexOf('w') >= 0) cs.setWrapText(true);
		if (letters.indexOf('t') >= 0) cs.setVerticalAlignment(VerticalAlignment.TOP);
		// A font is attached only when a size is given; otherwise the workbook's default font
		// stays.
		if (points(flags) > 0)
			cs.setFont(font(false, false, points(flags)));
		cs.setBorderTop(borderStyle(b[0]));
		cs.setBorderLeft(borderStyle(b[1]));
		cs.setBorderBottom(borderStyle(b[2]));
		cs.setBorderRight(borderStyle(b[3]));
		if (!colour.isEmpty()) {
			// A name that is not an IndexedColors constant makes valueOf throw
			// IllegalArgumentException, which ends the write.
			cs.setFillForegroundColor(new XSSFColor(IndexedColors.valueOf(colour.toUpperCase()), null));
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		styles.put(key, cs);
		return cs;
	}

	private XSSFFont font(boolean bold, boolean italic, int points) {
		// Example key: "true/false/12"; points 0 leaves POI's default height.
		return fonts.computeIfAbsent(bold + "/" + italic + "/" + points, k -> {
			XSSFFont f = wb.createFont();
			f.setBold(bold);
			f.setItalic(italic);
			if (points > 0)
				f.setFontHeightInPoints((short) points);
			return f;
		});
	}

	// bold/italic faces of the text become runs with their fonts
	private XSSFRichTextString richText(Text text, int points) {
		// The string is copied first, and fonts are then applied run by run to character ranges.
		XSSFRichTextString rts = new XSSFRichTextString(text.toString());
		Text.Region r = new Text.Region();
		for (int pos = 0; pos < text.length(); ) {
			Text.Face face = text.getTextProperty(pos, Text.Face.class, r);
			// The run ends at the region's end, forced to at least pos + 1 so the loop always
			// advances and kept within the text length.
			int to = Math.min(Math.max(r.to, pos + 1), text.length());
			boolean bold = face != null && face.weight == Text.Face.Weight.BOLD;
			boolean italic = face != null && face.style == Text.Face.Style.ITALIC;
			// Plain runs get no font, so they show the cell style's font.
			if (bold || italic)
				rts.applyFont(pos, to, font(bold, italic, points));
			pos = to;
		}
		return rts;
	}
}
