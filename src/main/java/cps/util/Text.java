/*
 * Holds a string buffer with a point, the data of the last successful search, and a list of
 * property intervals laid over the characters. Every edit goes through insertAt or deleteRegion,
 * which move the point and shift, split or clip the intervals so each property stays on the
 * characters it was put on. Properties are looked up newest first, so a later interval hides an
 * earlier one of the same class. Face runs found this way feed the XML and tagged-string output,
 * and reading an element builds the same faces back.
 */
package cps.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An editable text buffer in the manner of an Emacs buffer: a point (cursor),
 * regular-expression search with match data, and text properties on ranges.
 * Positions are 0-based character offsets; pointMin() is 0, pointMax() the length.
 */
public class Text {
	/**
	 * A character style: weight, slant and an optional foreground. Equal faces must compare equal
	 * so that run detection in getTextProperty merges neighbouring characters that carry separate
	 * but equal Face objects.
	 */
	public static class Face {
		public enum Weight { NORMAL, BOLD }
		public enum Style { NORMAL, ITALIC }
		public enum Attribute { FOREGROUND }

		public static final Face bold = new Face(Weight.BOLD, Style.NORMAL);
		public static final Face italic = new Face(Weight.NORMAL, Style.ITALIC);
		public static final Face boldItalic = new Face(Weight.BOLD, Style.ITALIC);

		public Weight weight = Weight.NORMAL;
		public Style style = Style.NORMAL;
		private String foreground;

		private Face(Weight w, Style s) {
			weight = w;
			style = s;
		}

		/**
		 * FOREGROUND is the attribute's only value; the face keeps normal weight and style and
		 * sets only the foreground.
		 */
		public Face(Attribute attr, String value) {
			foreground = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Face))
				return false;
			Face other = (Face)obj;
			return weight == other.weight && style == other.style
				&& Objects.equals(foreground, other.foreground);
		}

		@Override
		public int hashCode() {
			return Objects.hash(weight, style, foreground);
		}

		@Override
		public String toString() {
			// Bold gives "b" and italic "i", followed by any foreground: a bold face with
			// foreground x prints as "bfg=x". These strings are the tags written by
			// bufferStringWithProperty.
			String s = (weight == Weight.BOLD ? "b" : "") + (style == Style.ITALIC ? "i" : "");
			return foreground != null ? s + "fg=" + foreground : s;
		}
	}

	// base class of marker properties
	public static class SimpleProperty {}

	public static class Region {
		public int from, to;
	}

	/**
	 * Captures the point when created by saveExcursion; closing it, for example at the end of a
	 * try-with-resources block, moves back there, clamped to the buffer's current length.
	 */
	public class Position implements AutoCloseable {
		private final int saved = point;

		@Override
		public void close() {
			gotoChar(saved);
		}
	}

	// a property on [from,to); later intervals lie on top of earlier ones
	private static class Interval {
		int from, to;
		Object value;

		Interval(int from, int to, Object value) {
			this.from = from;
			this.to = to;
			this.value = value;
		}
	}

	private final StringBuilder buf = new StringBuilder();
	private int point;
	/**
	 * Kept in push order: index order is stacking order, with the last interval on top.
	 */
	List<Interval> intervals;	// null while the text has no property
	/**
	 * Start and end of group i sit at 2i and 2i+1, and its text in matchStr[i]; both are replaced
	 * only by a successful match, so a failed search leaves the previous data in place.
	 */
	private int[] matchPos = new int[0];
	private String[] matchStr = new String[0];

	public Text() {}

	public Text(String str) {
		buf.append(str);
	}

	public Text(Text text) {
		insert(text);
		// insert advances the point past the copied text, so it is put back to 0.
		point = 0;
	}

	public Text(File file) throws IOException {
		this(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	// the element's text; <b> and <i> inside it become bold/italic faces
	public Text(Element elm) {
		readElement(elm, false, false);
		// readElement's inserts leave the point at the end.
		point = 0;
	}

	/**
	 * Walks the children depth first; b and i stay true for everything below a <b> or <i>, so
	 * <b><i>x</i></b> gives x the boldItalic face, while other elements add their text with the
	 * faces of their ancestors.
	 */
	private void readElement(Node node, boolean b, boolean i) {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (b || i)
					insert(b ? (i ? Face.boldItalic : Face.bold) : Face.italic, n.getNodeValue());
				else
					insert(n.getNodeValue());
			} else if (n.getNodeType() == Node.ELEMENT_NODE)
				readElement(n, b || "b".equals(n.getNodeName()), i || "i".equals(n.getNodeName()));
		}
	}

	//------ point

	public int point() { return point; }
	public int pointMin() { return 0; }
	public int pointMax() { return buf.length(); }
	public int length() { return buf.length(); }
	public boolean isEmpty() { return buf.length() == 0; }

	public void gotoChar(int pos) {
		// Clamps: gotoChar(-3) goes to 0, and a position past the end goes to the length.
		point = Math.max(0, Math.min(pos, buf.length()));
	}

	public void forwardChar(int n) { gotoChar(point + n); }
	public void beginningOfBuffer() { point = 0; }
	public void endOfBuffer() { point = buf.length(); }
	public void endOfLine() { point = lineEndPosition(); }
	public boolean eobp() { return point == buf.length(); }
	public boolean bolp() { return point == 0 || buf.charAt(point - 1) == '\n'; }
	public boolean eolp() { return eobp() || buf.charAt(point) == '\n'; }
	public void widen() {}	// no narrowing: the whole buffer is always visible

	public int lineBeginningPosition() {
		// lastIndexOf with a negative start finds nothing, which gives 0 at the buffer start; in
		// "ab\ncd" with point 4 the newline at 2 gives 3.
		return buf.lastIndexOf("\n", point - 1) + 1;
	}

	public int lineEndPosition() {
		int eol = buf.indexOf("\n", point);
		return eol < 0 ? buf.length() : eol;
	}

	// to the start of the n-th next line, or to the end of the buffer
	public void forwardLine(int n) {
		// n of 0 or less only goes to the line start; from point 1 in "ab\ncd", forwardLine(1)
		// lands on 3 and forwardLine(5) stops at the end, 5.
		point = lineBeginningPosition();
		for (; n > 0 && !eobp(); n--) {
			int eol = buf.indexOf("\n", point);
			point = eol < 0 ? buf.length() : eol + 1;
		}
	}

	public Position saveExcursion() { return new Position(); }

	//------ characters

	public int charAfter(int pos) {
		// 0 stands for no character, so followingChar at the end and precedingChar at the start
		// give 0.
		return (pos < 0 || pos >= buf.length()) ? 0 : buf.charAt(pos);
	}

	public int followingChar() { return charAfter(point); }
	public int precedingChar() { return charAfter(point - 1); }
	public void setChar(int pos, char c) { buf.setCharAt(pos, c); }
	public int indexOf(String str) { return buf.indexOf(str); }

	public int countLines(int from, int to) {
		// Counts newlines in [from,to); both bounds must lie within the buffer.
		int n = 0;
		for (int i = from; i < to; i++)
			if (buf.charAt(i) == '\n') n++;
		return n;
	}

	//------ editing

	private void insertAt(int pos, String str) {
		int len = str.length();
		buf.insert(pos, str);
		// A point at the insertion spot moves too, so inserting at point leaves the point after
		// the new text.
		if (point >= pos) point += len;
		if (intervals == null) return;
		for (ListIterator<Interval> it = intervals.listIterator(); it.hasNext();) {
			Interval iv = it.next();
			if (iv.from >= pos) {
				iv.from += len;
				iv.to += len;
			} else if (iv.to > pos) {	// inserted text takes no property
				// Example: an interval [2,5) with 3 characters inserted at 3 becomes [2,3) and
				// [6,8). The tail is added through the iterator, right after its head, so it keeps
				// the head's stacking order and the loop does not shift it a second time.
				it.add(new Interval(pos + len, iv.to + len, iv.value));	// the tail keeps its place
				iv.to = pos;
			}
		}
	}

	public Text insert(String... strs) {
		for (String s : strs)
			insertAt(point, s);
		return this;
	}

	public Text insert(char c) {
		return insert(String.valueOf(c));
	}

	public Text insert(Text text) {
		int pos = point;
		insertAt(pos, text.buf.toString());
		// The copied properties go on top of any already here, at offsets moved by pos.
		if (text.intervals != null)
			for (Interval iv : text.intervals)
				pushTextProperty(pos + iv.from, pos + iv.to, iv.value);
		return this;
	}

	public Text insert(Face face, String str) {
		int pos = point;
		insertAt(pos, str);
		// point is now pos plus the string's length; putTextProperty replaces only Face properties
		// there.
		putTextProperty(pos, point, face);
		return this;
	}

	public Text printf(String fmt, Object... args) {
		return insert(String.format(fmt, args));
	}

	public void deleteRegion(int from, int to) {
		int len = to - from;
		buf.delete(from, to);
		// A point after the region moves back by its length and one inside it goes to from.
		// Intervals are clipped the same way, for example [2,8) with [4,6) deleted becomes [2,6),
		// and those left empty are dropped.
		point = point >= to ? point - len : Math.min(point, from);
		if (intervals == null) return;
		for (Interval iv : intervals) {
			iv.from = iv.from >= to ? iv.from - len : Math.min(iv.from, from);
			iv.to = iv.to >= to ? iv.to - len : Math.min(iv.to, from);
		}
		intervals.removeIf(iv -> iv.from >= iv.to);
	}

	// delete n characters after point, or -n before it
	public void deleteChar(int n) {
		if (n >= 0)
			deleteRegion(point, point + n);
		else
			deleteRegion(point + n, point);
	}

	// add text at the end, on a line of its own if newline is true
	public Text append(Text text, boolean newline) {
		// The point ends at the end of the buffer.
		endOfBuffer();
		if (newline && !bolp())
			insert("\n");
		return insert(text);
	}

	// replace every occurrence in the buffer
	public void replaceString(String from, String to) {
		// The next search starts after the replacement, so replacing "a" with "aa" terminates; the
		// replaced text loses its properties because insertAt puts none on it.
		for (int pos = buf.indexOf(from); pos >= 0; pos = buf.indexOf(from, pos + to.length())) {
			deleteRegion(pos, pos + from.length());
			insertAt(pos, to);
		}
	}

	// move back over the characters that are (in true) or are not (in false) among chars
	public void skipCharsBackward(boolean in, char... chars) {
		while (point > 0 && (String.valueOf(chars).indexOf(buf.charAt(point - 1)) >= 0) == in)
			point--;
	}

	//------ search

	private boolean match(Matcher m, boolean found) {
		// Groups that took no part in the match are stored as -1 and null, as Matcher reports
		// them.
		if (found) {
			int n = m.groupCount() + 1;
			matchPos = new int[2 * n];
			matchStr = new String[n];
			for (int i = 0; i < n; i++) {
				matchPos[2 * i] = m.start(i);
				matchPos[2 * i + 1] = m.end(i);
				matchStr[i] = m.group(i);
			}
		}
		return found;
	}

	private boolean search(Pattern pattern, boolean noError) {
		Matcher m = pattern.matcher(buf);
		// find(point) searches from point whatever the matcher's earlier state; success leaves the
		// point at the match end.
		if (match(m, m.find(point))) {
			point = m.end();
			return true;
		}
		// On failure the point moves to the end only with noError; otherwise it stays where it
		// was.
		if (noError)
			point = buf.length();
		return false;
	}

	public boolean searchForward(String str) {
		return searchForward(str, false);
	}

	public boolean searchForward(String str, boolean noError) {
		return search(Pattern.compile(str, Pattern.LITERAL), noError);
	}

	public boolean reSearchForward(String regex) {
		return reSearchForward(regex, false);
	}

	// ^ and $ match at the buffer's line starts and ends
	public boolean reSearchForward(String regex, boolean noError) {
		// UNIX_LINES makes \n the only line terminator for ^, $ and the dot.
		return search(Pattern.compile(regex, Pattern.MULTILINE | Pattern.UNIX_LINES), noError);
	}

	public boolean lookingAt(String regex) {
		Matcher m = Pattern.compile(regex, Pattern.MULTILINE | Pattern.UNIX_LINES).matcher(buf);
		m.region(point, buf.length());
		// Non-anchoring bounds keep ^ from matching at point unless a line starts there, and
		// transparent bounds let lookbehind see the text before point.
		m.useAnchoringBounds(false);
		m.useTransparentBounds(true);
		return match(m, m.lookingAt());
	}

	/**
	 * n must not exceed the group count of the last successful match.
	 */
	public int matchBeginning(int n) { return matchPos[2 * n]; }
	public int matchEnd(int n) { return matchPos[2 * n + 1]; }
	public String matchString(int n) { return matchStr[n]; }

	//------ strings

	public String substring(int from, int to) { return buf.substring(from, to); }

	// the current line
	public String substring() {
		return substring(lineBeginningPosition(), lineEndPosition());
	}

	public String bufferString() { return buf.toString(); }

	@Override
	public String toString() { return buf.toString(); }

	/**
	 * Properties overlapping [from,to) are clipped and shifted to start at 0, in the same stacking
	 * order; the copy's point is 0.
	 */
	public Text subText(int from, int to) {
		Text text = new Text(substring(from, to));
		if (intervals != null)
			for (Interval iv : intervals)
				if (iv.from < to && iv.to > from)
					text.pushTextProperty(Math.max(iv.from, from) - from, Math.min(iv.to, to) - from, iv.value);
		return text;
	}

	@Override
	public Text clone() {
		// Unlike the copy constructor, keeps the point.
		Text text = new Text(this);
		text.point = point;
		return text;
	}

	// the text with each run of a property of the class enclosed in <value>...</>
	public String bufferStringWithProperty(Class<?> cls) {
		StringBuilder sb = new StringBuilder();
		Region r = new Region();
		// Each step covers one run of equal value and starts the next at its end, so r.from equals
		// pos; "ab" with a bold b gives "a<b>b</>".
		for (int pos = 0; pos < buf.length(); pos = r.to) {
			Object value = getTextProperty(pos, cls, r);
			if (value != null)
				sb.append('<').append(value).append('>');
			sb.append(buf, r.from, r.to);
			if (value != null)
				sb.append("</>");
		}
		return sb.toString();
	}

	//------ properties

	public <T> T getTextProperty(int pos, Class<T> cls) {
		// Newest first, so the last pushed interval of the class wins; isInstance lets a subclass
		// match, so SimpleProperty.class finds any of its subclasses.
		if (intervals != null)
			for (int i = intervals.size() - 1; i >= 0; i--) {
				Interval iv = intervals.get(i);
				if (iv.from <= pos && pos < iv.to && cls.isInstance(iv.value))
					return cls.cast(iv.value);
			}
		return null;
	}

	// the property at pos, with region set to the run in which it stays the same
	public <T> T getTextProperty(int pos, Class<T> cls, Region region) {
		T value = getTextProperty(pos, cls);
		region.from = pos;
		// Grows one character at a time in each direction, each step a full lookup compared with
		// equals; a run with no property has the value null.
		while (region.from > 0 && Objects.equals(getTextProperty(region.from - 1, cls), value))
			region.from--;
		region.to = pos;
		while (region.to < buf.length() && Objects.equals(getTextProperty(region.to, cls), value))
			region.to++;
		return value;
	}

	// replace the properties of the value's class on [from,to)
	public void putTextProperty(int from, int to, Object value) {
		if (intervals != null) {
			for (ListIterator<Interval> it = intervals.listIterator(); it.hasNext();) {
				Interval iv = it.next();
				// Only intervals of exactly the value's class are cut; other classes, subclasses
				// included, stay underneath.
				if (iv.value.getClass() != value.getClass() || iv.to <= from || iv.from >= to)
					continue;
				// Example: bold on [0,10) with italic put on [3,5): the bold head becomes [0,3), a
				// tail [5,10) is added after it, and the italic is pushed on top.
				if (iv.to > to)
					it.add(new Interval(to, iv.to, iv.value));	// the tail keeps its place
				// An interval starting inside [from,to) gets its end set to its start and is
				// removed below as empty.
				iv.to = Math.max(iv.from, from);
			}
			intervals.removeIf(iv -> iv.from >= iv.to);
		}
		pushTextProperty(from, to, value);
	}

	// add a property on top of what is on [from,to)
	public void pushTextProperty(int from, int to, Object value) {
		// Empty or reversed ranges add nothing.
		if (from >= to) return;
		if (intervals == null)
			intervals = new ArrayList<>();
		intervals.add(new Interval(from, to, value));
	}

	//------ XML and files

	public Element toXML(Document document, String name) {
		return toXML(document, name, false);
	}

	// an element holding the text, bold and italic runs as <b> and <i> unless plain
	public Element toXML(Document document, String name, boolean plain) {
		Element elm = document.createElement(name);
		Region r = new Region();
		for (int pos = 0; pos < buf.length(); pos = r.to) {
			// With plain, one text node takes the whole buffer; otherwise there is one node per
			// Face run.
			Face face = plain ? null : getTextProperty(pos, Face.class, r);
			if (plain)
				r.to = buf.length();
			Node node = document.createTextNode(buf.substring(pos, r.to));
			if (face != null && face.style == Face.Style.ITALIC) {
				Element i = document.createElement("i");
				i.appendChild(node);
				node = i;
			}
			// <i> is wrapped first and <b> around it, giving <b><i>...</i></b>, which the Element
			// constructor reads back as boldItalic; a foreground is not written.
			if (face != null && face.weight == Face.Weight.BOLD) {
				Element b = document.createElement("b");
				b.appendChild(node);
				node = b;
			}
			elm.appendChild(node);
		}
		return elm;
	}

	public void writeFile(File file) throws IOException {
		// Writes the characters only; properties and the point are not kept.
		Files.writeString(file.toPath(), buf, StandardCharsets.UTF_8);
	}
}
