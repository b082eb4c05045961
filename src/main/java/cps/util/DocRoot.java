/*
 * Builds a document root whose children form a tree of sections, read from an XML "sheet" element
 * or from a spreadsheet sheet, or started from a bare Header, and writes it back out as XML or as
 * a spreadsheet. Header carries the document identity (domain, document name, year or full date,
 * version info, title). It is read from XML attributes, from a title cell ending in a bracketed
 * key="value" list, or from an underscore-separated file name, and written back in the same forms.
 * ColumnHeaders keeps one name-and-widths spec per logical column, which may span several sheet
 * columns. The reading constructors fill headerLines, nRows and nCols and tag each section they
 * place with sourceName, the file name plus "#" plus the id.
 */
package cps.util;

import cps.ss.SSCell;
import cps.ss.SSSheet;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.util.CellRangeAddress;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DocRoot extends Section {
	/**
	 * Document identity, where year and ymd are alternatives; the XML and title-line parsers
	 * derive year from the first four characters of ymd when only ymd is given, while the
	 * file-name parser and the four-argument constructor keep just one of them.
	 */
	public static class Header {
		private String domain;
		private String docName;
		private String year;
		private String ymd; // 該当日時（あれば）
		private String verInfo; // ver-info
		private String title;
		/**
		 * Takes the identity from the element's attributes and the title from its text content;
		 * empty text leaves title null, and a ymd used for the year must have at least four
		 * characters.
		 */
		Header(Element elm) {
			String str = elm.getTextContent();
			if (str.length() > 0)
				title = str;
			domain = XML.getString(elm, "domain");
			docName = XML.getString(elm, "doc-name");
			year = XML.getString(elm, "year");
			if (year == null) {
				ymd = XML.getString(elm, "ymd");
				if (ymd != null)
					year = ymd.substring(0,4);
			}
			verInfo = XML.getString(elm, "ver-info");
		}
		/**
		 * The date goes by length: more than four characters is kept as ymd, otherwise as year;
		 * date must not be null, and title stays null.
		 */
		public Header(String dom, String docn, String date, String vi) {
			domain = dom;
			docName = docn;
			if (date.length() > 4)
				ymd = date;
			else
				year = date;
			verInfo = vi;
		}
		/**
		 * Parses a title line such as `Rules [domain="a" doc-name="b"]`, giving title "Rules",
		 * domain "a" and docName "b". After stepping one past the "[", pairs are read until the
		 * text no longer starts with one, such as at the closing bracket, and unknown keys are
		 * ignored. Text without a trailing bracket list becomes the whole title, and a null text
		 * leaves every field null.
		 */
		public Header(Text text) {
			if (text == null) return;
			if (text.lookingAt(" *(.*?[^ \n]) +(\\[ *([^=\n]+=\"[^\"\n]+\" *)+\\])$")) {
				title = text.matchString(1);
				text.gotoChar(text.matchBeginning(2));
				text.forwardChar(1);
				while (text.lookingAt(" *([^=]+)=\"([^\"]+)\"")) {
					String k, v;
					k = text.matchString(1);
					v = text.matchString(2);
					switch (k) {
						case "domain":		domain = v; break;
						case "doc-name":	docName = v; break;
						case "year":		year = v; break;
						case "ymd":			ymd = v; break;
						case "ver-info":	verInfo = v; break;
					}
					text.gotoChar(text.matchEnd(0));
				}
				if (year == null && ymd != null)
					year = ymd.substring(0, 4);
			} else {
				title = text.toString();
			}
		}
		/**
		 * After the last extension is removed, the name is tried as domain_doc_digits[_ver], then
		 * doc_digits[_ver], then doc[_ver]. For example "a_b_123456_v1.xml" gives domain "a",
		 * docName "b", ymd "123456" (over four digits) and verInfo "v1". Because the digit form is
		 * tried first, "a_12" reads "12" as a year, not a version. A name with more parts, such as
		 * "a_b_c_d", matches none and throws.
		 */
		public Header(String fname) {
			Text buf = new Text(fname);
			if (buf.reSearchForward("\\.[^.]*$")) {
				buf.deleteRegion(buf.matchBeginning(0), buf.matchEnd(0));
				buf.gotoChar(0);
			}
			if (buf.lookingAt("([^_]+)_([^_]+)_([0-9]+)(_([^_]+))?$")) {
				domain = buf.matchString(1);
				docName = buf.matchString(2);
				year = buf.matchString(3);
				if (year.length() > 4) {
					ymd = year;
					year = null;
				}
				verInfo = buf.matchString(5);
			} else if (buf.lookingAt("([^_]+)_([0-9]+)(_([^_]+))?$")) {
				docName = buf.matchString(1);
				year = buf.matchString(2);
				if (year.length() > 4) {
					ymd = year;
					year = null;
				}
				verInfo = buf.matchString(4);
			} else if (buf.lookingAt("([^_]+)(_([^_]+))?$")) {
				docName = buf.matchString(1);
				verInfo = buf.matchString(3);
			} else {
				throw new RuntimeException("Unacceptable file name: " + fname);
			}
		}
		private Element toXML(Document document) {
			return toXML(document, "header");
		}
		/**
		 * Writes ymd in preference to year so only one date attribute appears; null fields are
		 * omitted and the title becomes text content, the form Header(Element) reads back.
		 */
		private Element toXML(Document document, String nodeName) {
			Element elm = document.createElement(nodeName);
			if (domain != null) elm.setAttribute("domain", domain);
			if (docName != null) elm.setAttribute("doc-name", docName);
			if (ymd != null) elm.setAttribute("ymd", ymd);
			else if (year != null) elm.setAttribute("year", year);
			if (verInfo != null) elm.setAttribute("ver-info", verInfo);
			if (title != null) elm.appendChild(document.createTextNode(title));
			return elm;
		}
		/**
		 * Fills only fields that are still null, so values read from the sheet's title cell win
		 * over those taken from the file name.
		 */
		private void merge(Header other) {
			if (domain == null) domain = other.domain;
			if (docName == null) docName = other.docName;
			if (year == null) year = other.year;
			if (ymd == null) ymd = other.ymd;
			if (verInfo == null) verInfo = other.verInfo;
			if (title == null) title = other.title;
		}
		@Override
		public String toString() {
			Text buf = new Text();
			if (title != null) buf.insert(title);
			if (docName != null) {
				buf.insert(" [");
				if (domain != null)
					buf.printf("domain=\"%s\" ", domain);
				buf.printf("doc-name=\"%s\"", docName);
				if (ymd != null)
					buf.printf(" ymd=\"%s\"", ymd);
				else if (year != null)
					buf.printf(" year=\"%s\"", year);
				if (verInfo != null)
					buf.printf(" ver-info=\"%s\"", verInfo);
				buf.insert("]");
			}
			return buf.toString();
		}
		public String getDomain() {
			return domain;
		}
		public String getDocName() {
			return docName;
		}
		public String getDate() {	// year || ymd
			return (year != null) ? year : ymd;
		}
		public String getVerInfo() {
			return verInfo;
		}
		/**
		 * Null arguments leave fields unchanged; a date of exactly four characters sets year and
		 * any other length sets ymd, without clearing the other, so a three-character date lands
		 * in ymd here but in year in the four-argument constructor.
		 */
		public void setValues(String dm, String dn, String date, String vi) {
			if (dm != null) domain = dm;
			if (dn != null) docName = dn;
			if (date != null) {
				if (date.length() == 4) year = date;
				else ymd = date;
			}
			if (vi != null) verInfo = vi;
		}
		/**
		 * This header acts as a pattern: null domain, year, verInfo or ymd here match anything,
		 * but docName must be set and equal other's exactly.
		 */
		public boolean match(Header other) {
			if (domain != null && !domain.equals(other.domain))
				return false;
			if (!docName.equals(other.docName))
				return false;
			if (year != null && !year.equals(other.year))
				return false;
			if (verInfo != null && !verInfo.equals(other.verInfo))
				return false;
			if (ymd != null && !ymd.equals(other.ymd))
				return false;
			return true;
		}
	}
	/**
	 * hasColumnName decides whether a row of names is written by toSheet, reported by
	 * getColumnNames and, for the XML element form, counted as a header line.
	 */
	public static class ColumnHeaders {
		/**
		 * name defaults to empty; widths is null when unknown, otherwise one width per sheet
		 * column the logical column spans.
		 */
		private static class Spec {
			private String name = "";
			private int[] widths;
			@Override
			public String toString() {
				Text buf = new Text();
				if (name != null) buf.insert(name);
				if (widths != null) for (int w: widths)
					buf.printf(":%d", w);
				return buf.toString();
			}
		}
		private boolean hasColumnName;
		private List<Spec> specList = new ArrayList<Spec>();
		private ColumnHeaders() {}
		/**
		 * Each "name" child gives one spec: its text is the name and its comma-separated width
		 * attribute the widths, e.g. width="10,20" gives {10, 20}. Other children are skipped,
		 * names count as present only if one is non-empty, and a non-numeric width throws
		 * NumberFormatException.
		 */
		private ColumnHeaders(Element elm) {
			for (Element e = XML.first(elm); e != null; e = XML.next(e)) {
				if ("name".equals(e.getNodeName())) {
					Spec spec = new Spec();
					spec.name = e.getTextContent();
					if (spec.name.length() > 0)
						hasColumnName = true;
					String str = XML.getString(e, "width");
					if (str != null) {
						String[] split = str.split(",");
						spec.widths = new int[split.length];
						for (int i = 0; i < split.length; i++) {
							spec.widths[i] = Integer.valueOf(split[i]);
						}
					}
					specList.add(spec);
				}
			}
		}
		/**
		 * Reads the columns attribute written by toString, e.g. "No:5,Text:30:40" gives "No" with
		 * {5} and "Text" with {30, 40}; an item without a colon keeps widths null. Names count as
		 * present even if all are empty.
		 */
		private ColumnHeaders(String str) {
			String[] split = str.split(",");
			for (int i = 0; i < split.length; i++) {
				Spec spec = new Spec();
				int idx = split[i].indexOf(":");
				if (idx < 0) {
					spec.name = split[i];
				} else {
					spec.name = split[i].substring(0, idx);
					String[] ws = split[i].substring(idx+1).split(":");
					spec.widths = new int[ws.length];
					for (int j = 0; j < ws.length; j++)
						spec.widths[j] = Integer.valueOf(ws[j]);
				}
				specList.add(spec);
			}
			hasColumnName = true;
		}
		/**
		 * Walks one row left to right; when a merged range is returned at col, its column count
		 * becomes the span, the spec records one width per spanned column, and col jumps past the
		 * span. With checkName false only widths are collected.
		 */
		private ColumnHeaders(SSSheet sheet, int row, boolean checkName) {
			for (int col = 0; col < sheet.numCols();) {
				CellRangeAddress range = sheet.getMergedRange(row, col);
				Spec spec = new Spec();
				if (checkName) {
					Text val = sheet.getValue(row, col);
					if (val != null) {
						spec.name = val.toString();
						hasColumnName = true;
					}
				}
				int span;
				if (range == null)
					span = 1;
				else
					span = range.getLastColumn() - range.getFirstColumn() + 1;
				spec.widths = new int[span];
				for (int i = 0; i < span; i++)
					spec.widths[i] = sheet.getColWidth(col+i);
				specList.add(spec);
				col += span;
			}
		}
		@Override
		public String toString() {
			return specList.stream().map(s -> s.toString()).collect(Collectors.joining(","));
		}
		/**
		 * Widths, when present, need at least one value and are written as a comma list; an empty
		 * name leaves the element without text.
		 */
		private Element toXML(Document document) {
			Element elm = document.createElement("columnHeaders");
			for (Spec spec: specList) {
				Element e = document.createElement("name");
				if (spec.name.length() > 0)
					e.appendChild(document.createTextNode(spec.name));
				if (spec.widths != null) {
					String width = String.format("%d", spec.widths[0]);
					for (int i = 1; i < spec.widths.length; i++)
						width = String.format("%s,%d", width, spec.widths[i]);
					e.setAttribute("width", width);
				}
				elm.appendChild(e);
			}
			return elm;
		}
		/**
		 * Pads with default specs up to clm, then replaces that slot; names are not marked as
		 * present here.
		 */
		public void setColumnHeader(int clm, String name, int... wds) {
			while (specList.size() <= clm) {
				specList.add(new Spec());
			}
			Spec spec = new Spec();
			spec.name = name;
			spec.widths = wds;
			specList.set(clm, spec);
		}
	}
	/**
	 * Interned file name, "#" and id; given as origin to each section placed by the reading
	 * constructors.
	 */
	private String sourceName;
	private Header header;
	private ColumnHeaders columnHeaders;
	private int headerLines;
	private int tailerLines;
	private int nCols;
	private int nRows;
	/**
	 * Starts with no sections; id and sourceName stay unset and nCols grows only through
	 * setColumnName and setColumnWidth.
	 */
	public DocRoot(Header h) {
		header = h;
	}
	/**
	 * Requires a "sheet" element. A leading "header" child adds a row for its title and another
	 * for a columns attribute; a following "columnHeaders" element replaces those columns and
	 * always takes a row, but counts as a header line only when it has names. Only "tree" children
	 * become sections.
	 */
	public DocRoot(Element elm, String fname) {
		if (!"sheet".equals(elm.getNodeName()))
			throw new RuntimeException("Not a \"sheet\" node: " + elm.getNodeName());
		id = XML.getString(elm, "name");
		elm = XML.first(elm);
		// Next free row, current depth column and widest column reached.
		int[] rowCol = new int[3];	// row,col,nCols
		if ("header".equals(elm.getNodeName())) {
			header = new Header(elm);
			if (header.title != null) {
				title = new Text(header.title);
				headerLines++;
				rowCol[0]++;
			}
			String columns = XML.getString(elm, "columns");
			if (columns != null) {
				columnHeaders = new ColumnHeaders(columns);
				headerLines++;
				rowCol[0]++;
			}
			elm = XML.next(elm);
		}
		// Without a name attribute the id comes from the header, e.g. domain "a" and docName "b"
		// give "a_b".
		if (id == null && header != null && header.docName != null) {
			id = header.docName;
			if (header.domain != null)
				id = header.domain + "_" + id;
		}
		label = id;
		sourceName = (fname + "#" + id).intern();
		if (elm != null && "columnHeaders".equals(elm.getNodeName())) {
			columnHeaders = new ColumnHeaders(elm);
			rowCol[0]++;
			elm = XML.next(elm);
			if (columnHeaders.hasColumnName)
				headerLines++;
		}
		for (; elm != null; elm = XML.next(elm)) {
			if ("tree".equals(elm.getNodeName())) {
				Section sec = new Section(elm);
				addChild(sec);
			}
		}
		// The entering callback puts each section below the root at the current row and depth
		// column, and only leaves advance the row, so a parent shares its first child's row; the
		// leaving callback steps the column back. With one header row, A{B, C} places A at (1,0),
		// B at (1,1) and C at (2,1), so nRows is 3 and nCols 2.
		traverse(null, (sec) -> {
				if (sec.getParent() != null) {
					sec.setOrigin(sourceName, rowCol[0], rowCol[1], 0);
					rowCol[1]++;
					rowCol[2] = Math.max(rowCol[1], rowCol[2]);
					if (sec.isLeaf()) {
						rowCol[0]++;
					}
				}
			}, (sec) -> {
				rowCol[1]--;
			});
		nCols = rowCol[2];
		nRows = rowCol[0];
	}
	public DocRoot(SSSheet sheet, String fname) {
		nCols = sheet.numCols();
		nRows = sheet.numRows();
		headerLines = sheet.detectHeaderLines();
		// 先ずヘッダ行からドキュメント名を見つける
		for (int row = 0; row < headerLines && columnHeaders == null; row++) {
			// Counts non-empty cells right to left, so val ends as the leftmost value.
			int nonEmptyColumns = 0;
			Text val = null;
			for (int col = nCols-1; col >= 0; col--) {
				Text cellVal = sheet.getValue(row, col);
				if (cellVal != null) {
					val = cellVal;
					nonEmptyColumns++;
				}
			}
			// A lone value in row 0 is the title line; otherwise the first of rows 0 and 1 holding
			// several values supplies column names, which also ends the scan.
			if (row == 0 && nonEmptyColumns == 1) {
				// Keeps leading spaces out of a title that has no bracket list.
				if (val.lookingAt(" +"))
					val.deleteRegion(0, val.matchEnd(0));
				header = new Header(val);
			} else if (columnHeaders == null && row <= 1 && nonEmptyColumns > 1) {
				columnHeaders = new ColumnHeaders(sheet, row, true);
			}
		}
		// A missing header or docName is completed from the file name, which throws if it cannot
		// be split.
		if (header == null || header.docName == null) {
			Header h = new Header(fname);
			if (header == null)
				header = h;
			else
				header.merge(h);
		}
		System.err.printf("header.docName=%s\n", header.docName);
		id = label = sheet.name();
		if (header.title != null)
			title = new Text(header.title);
		System.out.printf("id=%s title=%s docName=%s\n",
							id, title, header.docName);
		sourceName = (fname + "#" + id).intern();
		// Without a name row, widths are taken from the first data row and names stay empty.
		if (columnHeaders == null && headerLines < nRows) {
			columnHeaders = new ColumnHeaders(sheet, headerLines, false);
		}
		// sections[c] is the open parent for a value in column c, slot 0 being this root. With "A"
		// in column 0, the next row "B" in column 1 and the next "C" in column 1, B and C both
		// become children of A; a value in the last column never becomes a parent.
		Section[] sections = new Section[nCols + 1];
		sections[0] = this;	// ドキュメントルート
		for (int row = headerLines; row < nRows; row++) {
			for (int col = 0; col < sections.length; col++) {
				Text val = sheet.getValue(row, col);
				if (val != null) {
					Section section = new Section(sheet.getCell(row, col));
					section.setOrigin(sourceName, row, col, 0);
					// Empty sections fill any gap, so a first value in column 2 gets two
					// placeholder ancestors under the root.
					for (int c = 1; c <= col; c++) {
						if (sections[c] == null) {
							sections[c] = new Section();
							sections[c-1].addChild(sections[c]);
						}
					}
					sections[col].addChild(section);
					if (col + 1 < nCols) {
						// Deeper parents are cleared so later rows cannot attach under a finished
						// branch.
						sections[col + 1] = section;
						for (int c = col+2; c < nCols; c++)
							sections[c] = null;
					}
				}
			}
		}
	}
	public Header getHeader() {
		return header;
	}
	// 以下、ヘッダから仮ファイル名を作る
	public String getName() {
		return getName(true);
	}
	/**
	 * Joins domain, docName, date and verInfo with underscores, dropping absent parts and
	 * preferring year over ymd, e.g. "a_b_123456_v1", which Header(String) splits back.
	 */
	public String getName(boolean withVerInfo) {
		String date = (header.year != null) ? header.year : header.ymd;
		Text buf = new Text(header.docName);
		if (header.domain != null)
			buf.insert(header.domain, "_");
		buf.endOfBuffer();
		if (date != null)
			buf.insert("_", date);
		if (withVerInfo && header.verInfo != null)
			buf.insert("_", header.verInfo);
		return buf.toString();
	}
	/**
	 * Returns the first section in traversal order whose isAt accepts the position, or null.
	 */
	public Section getSectionAt(final int row, final int col) {
		Section[] found = new Section[1];
		traverse((sec) -> {
				if (found[0] != null) return;
				if (sec.isAt(row, col))
					found[0] = sec;
			});
		return found[0];
	}
	@Override
	public Element toXML(Document document) {
		Element elm = document.createElement("sheet");
		if (id != null) elm.setAttribute("name", id);
		if (header != null) {
			Element headerElement = header.toXML(document);
			if (columnHeaders != null)
				headerElement.setAttribute("columns", columnHeaders.toString());
			elm.appendChild(headerElement);
		}
		for (Section section: children)
			elm.appendChild(section.toXML(document));
		return elm;
	}
	public Element makeHeaderElement(Document document, String nodeName) {
		return header.toXML(document, nodeName);
	}
	/**
	 * Row 0 gets the header line only when it says more than the id; it is merged across columns 0
	 * to depth minus 1 when depth exceeds one.
	 */
	public SSSheet toSheet() {
		SSSheet sheet = new SSSheet(id);
		int row = 0;
		if (header != null
			&&
			(header.docName != null && !header.docName.equals(id)
			 || header.domain != null
			 || header.year != null
			 || header.ymd != null
			 || header.verInfo != null)) {
			sheet.putCell(new SSCell(header.toString(), "c"), 0, 0);
			int height = getDepth() + 1; // +1はタイトル行の影響
			if (height > 2)
				sheet.mergeCells(0, 0, 0, height - 2);
			row++;
		}
		// Each name goes at the first sheet column its spec spans, stepping by the width count;
		// widths are then set per sheet column, and a spec without widths just skips one.
		if (columnHeaders != null) {
			int col = 0;
			if (columnHeaders.hasColumnName) {
				for (int i = 0; i < columnHeaders.specList.size(); i++) {
					ColumnHeaders.Spec spec = columnHeaders.specList.get(i);
					sheet.putCell(spec.name, "c", row, col);
					col += spec.widths != null ? spec.widths.length : 1;
				}
				row++;
				col = 0;
			}
			for (int i = 0; i < columnHeaders.specList.size(); i++) {
				ColumnHeaders.Spec spec = columnHeaders.specList.get(i);
				if (spec.widths == null)
					col++;
				else for (int w: spec.widths)
					sheet.setColWidth(col++, w);
			}
		}
		// rowcol[1] is the next row and rowcol[2] the current column; startRows[c] holds where the
		// open parent in column c began. A parent whose three leaves use rows 2 to 4 is merged
		// over rows 2 to 4 in its own column.
		final int[] rowcol = {row, row, 0};
		final int[] startRows = new int[getDepth() + 1];	// start row of the open section of each column
		for (Section sec: children) {
			sec.traverse(null, (s) -> {
				SSCell cell = new SSCell(s.getText());
				if (s.getSubpart() != null)
					cell.setComment(String.format("subpart=\"%s\"", s.getSubpart()));
				sheet.putCell(cell, rowcol[1], rowcol[2]);
				if (s.isLeaf())
					rowcol[1]++;
				else {
					startRows[rowcol[2]] = rowcol[1];
					rowcol[2]++;
				}
				}, (s) -> {
				if (!s.isLeaf()) {
					rowcol[2]--;
					int rows = rowcol[1] - startRows[rowcol[2]];
					if (rows > 1)
						sheet.mergeCells(startRows[rowcol[2]], rowcol[1]-1, rowcol[2], rowcol[2]);
				}
				});
		}
		return sheet;
	}
	public int getNumHeaderLines() {
		return headerLines;
	}
	public int getNumTailerLines() {
		return tailerLines;
	}
	public int getNumRows() {
		return nRows;
	}
	public int getNumCols() {
		return nCols;
	}
	/**
	 * One name per logical column rather than per sheet column; null when no names are known.
	 */
	public String[] getColumnNames() {
		if (columnHeaders != null && columnHeaders.hasColumnName) {
			String[] names = new String[columnHeaders.specList.size()];
			for (int col = 0; col < columnHeaders.specList.size(); col++)
				names[col] = columnHeaders.specList.get(col).name;
			return names;
		}
		return null;
	}
	/**
	 * Grows nCols and pads the specs so clm exists, then marks names as present.
	 */
	public void setColumnName(int clm, String name) {
		if (nCols <= clm)
			nCols = clm + 1;
		if (columnHeaders == null) {
			columnHeaders = new ColumnHeaders();
		}
		for (int i = columnHeaders.specList.size(); i <= clm; i++)
			columnHeaders.specList.add(new ColumnHeaders.Spec());
		ColumnHeaders.Spec spec = columnHeaders.specList.get(clm);
		spec.name = name;
		columnHeaders.hasColumnName = true;
	}
	/**
	 * Same padding; the array holds one width per sheet column the logical column covers, and name
	 * presence is unchanged.
	 */
	public void setColumnWidth(int clm, int... width) {
		if (nCols <= clm)
			nCols = clm + 1;
		if (columnHeaders == null) {
			columnHeaders = new ColumnHeaders();
		}
		for (int i = columnHeaders.specList.size(); i <= clm; i++)
			columnHeaders.specList.add(new ColumnHeaders.Spec());
		ColumnHeaders.Spec spec = columnHeaders.specList.get(clm);
		spec.widths = width;
	}
	public ColumnHeaders getColumnHeaders() {
		return columnHeaders;
	}
	/**
	 * String.matches needs the pattern to cover the whole id.
	 */
	public List<Section> getSectionsMatchingPattern(String pattern) {
		List<Section> sections = new ArrayList<>();
		traverse((sec) -> {
			if (sec.getID().matches(pattern))
				sections.add(sec);
		});
		return sections;
	}
}
