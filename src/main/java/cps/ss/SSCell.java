package cps.ss;

import cps.util.Text;

public class SSCell {
	private final Text value;
	private final String style;	// FLAGS|BORDERS|COLOUR, see SSBook; null: the book's default
	private String comment;

	public SSCell(Text value) {
		this(value, null);
	}
	public SSCell(Text value, String style) {
		this.value = (value == null) ? new Text() : new Text(value);
		this.style = style;
	}
	public SSCell(String value, String style) {
		this(new Text(value == null ? "" : value), style);
	}
	// a fresh copy each time: callers move point and edit the result
	public Text getValue() {
		return new Text(value);
	}
	public Text getComment() {
		return (comment == null) ? null : new Text(comment);
	}
	public void setComment(String comment) {
		this.comment = comment;
	}

	Text text() {	// the stored text itself, for reading only
		return value;
	}
	String style() {
		return style;
	}
	String comment() {
		return comment;
	}
	boolean isEmpty() {
		return value.isEmpty();
	}
	boolean isCentred() {
		return styleParts(style)[0].indexOf('c') >= 0;
	}
	// "FLAGS|BORDERS|COLOUR" -> its three parts, missing ones empty
	static String[] styleParts(String style) {
		String[] parts = {"", "", ""};
		if (style != null) {
			String[] split = style.split("\\|", -1);
			for (int i = 0; i < parts.length && i < split.length; i++)
				parts[i] = split[i].trim();
		}
		return parts;
	}
}
