/*
 * Holds one node of a section tree (id, optional label, title, body and comment) and converts it
 * between a "tree" XML element, a styled Text and an SSCell. In the styled Text, bold runs carry
 * the id and italic runs carry a label or title. In both text forms, a "##end##" line separates
 * the body from the comment. The XML constructor and toXML mirror each other, and so do setText
 * and printText. setOrigin records where a node came from, and equals and hashCode depend on that.
 * subpart is inherited from the nearest ancestor that sets one.
 */
package cps.util;

import cps.ss.SSCell;
import cps.util.Text.Face;
import cps.util.Text.Region;
import cps.util.Text.SimpleProperty;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Section extends GenericTree<Section> implements Cloneable {
	/**
	 * Replaces each run of spaces, tabs, no-break spaces or ideographic spaces with one hyphen,
	 * and drops runs at the start or end. For example, " a  b " becomes "a-b": the leading run
	 * leaves point at 0, so no hyphen is added; the middle run leaves point inside, so "-" is
	 * inserted; the trailing run leaves point at the end.
	 */
	private static String fixSpaceForID(String label) {
		Text lbl = new Text(label);
		while (lbl.reSearchForward("[ \t\u00A0\u3000]+")) {
			lbl.deleteRegion(lbl.matchBeginning(0), lbl.matchEnd(0));
			if (lbl.point() > 0 && lbl.point() < lbl.pointMax())
				lbl.insert("-");
		}
		lbl.beginningOfBuffer();
		return lbl.toString();
	}

	/**
	 * Shared by all instances; each generated id "#n" takes the current value and increments it.
	 */
	private static int count = 0;

	protected String id;
	protected String label;
	protected Text title;
	protected Text body;
	protected Text comment;
	/**
	 * True when the body continued on the id/title line instead of starting a new line. printText
	 * uses it to pick the separator, and toXML uses it to decide whether to prefix the body with a
	 * newline.
	 */
	protected boolean bodyNoBreak;

	/**
	 * Taken from a subpart="..." comment in the XML or in the cell comment. getSubpart falls back
	 * to ancestors when this is null.
	 */
	protected String subpart;

	public Section() {
		id = String.format("#%d", count++);
	}

	public Section(String id, String lbl, Text ttl, Text bdy, Text cmt) {
		if (id == null || id.length() == 0)
			id = String.format("#%d", count++);
		this.id = id;
		label = lbl;
		title = ttl;
		body = bdy;
		comment = cmt;
	}

	public Section(Element elm) {
		// Attributes other than id and label stay in props so that toXML writes them back
		// unchanged. Only the first comment node that yields a subpart sets it.
		props = XML.getAttributes(elm);
		id = props.get("id");
		props.remove("id");
		label = props.get("label");
		if (label != null)
			props.remove("label");
		for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Comment && subpart == null) {
				Text cmt = new Text(n.getNodeValue());
				if (cmt.reSearchForward("subpart=\"([^\"]+)\""))
					subpart = cmt.matchString(1);
			} else if (n instanceof Element) {
				Element e = (Element)n;
				switch (e.getNodeName()) {
				case "title":
					title = new Text(e);
					break;
				case "body":
					body = new Text(e);
					// A leading newline means the body began on its own line: it is removed and
					// bodyNoBreak stays false. nobreak="true", or no leading newline, sets
					// bodyNoBreak. This undoes the newline toXML adds.
					if ("true".equals(XML.getString(e, "nobreak")))
						bodyNoBreak = true;
					else if (body.followingChar() == '\n')
						body.deleteChar(1);
					else
						bodyNoBreak = true;
					// A "##end##" line embedded in the body splits it: text after the marker
					// becomes the comment, and the marker and everything after it are cut from the
					// body.
					if (body.reSearchForward("^##end##\n", true)) {
						if (!body.eobp())
							comment = body.subText(body.point(), body.pointMax());
						body.deleteRegion(body.matchBeginning(0), body.pointMax());
					}
					{ // remove trailing spaces and newlines in body
						// Steps back over spaces, tabs and newlines before the cursor, then cuts
						// everything from there to the end.
						int c = body.precedingChar();
						while (c == ' ' || c == '\n' || c == '\t') {
							body.forwardChar(-1);
							c = body.precedingChar();
						}
						if (!body.eobp())
							body.deleteRegion(body.point(), body.pointMax());
					}
					break;
				case "comment":
					if (comment == null)
						comment = new Text();
					// Appended after any comment already recovered from the body's "##end##"
					// section.
					comment.append(new Text(e), true);
					{ // remove trailing spaces and newlines in comment
						int c = comment.precedingChar();
						while (c == ' ' || c == '\n' || c == '\t') {
							comment.forwardChar(-1);
							c = comment.precedingChar();
						}
						if (!comment.eobp())
							comment.deleteRegion(comment.point(), comment.pointMax());
					}
					break;
				case "tree":
					addChild(new Section(e));
					break;
				}
			}
		}
		// If a marker line remains, text after it goes to the comment: it becomes the comment, or
		// is inserted at the comment's cursor followed by a newline. A marker at the very start
		// leaves no body, so body becomes null. Otherwise the body is cut from the newline just
		// before the marker.
		if (body != null && body.reSearchForward("^##end##\n")) {
			// body 中仍含有 "##end##\n"
			Text cmt = body.subText(body.point(), body.pointMax());
			if (body.matchBeginning(0) == body.pointMin())
				body = null;
			else
				body.deleteRegion(body.matchBeginning(0) - 1, body.pointMax());
			if (cmt.length() > 0) {
				if (comment != null)
					comment.insert(cmt).insert("\n");
				else
					comment = cmt;
			}
		}
	}

	public Section(Text text) {
		setText(text);
	}

	public Section(SSCell cell) {
		// The cell value is parsed with setText first, then subpart is read from the cell comment.
		this(cell.getValue());
		Text cmt = cell.getComment();
		if (cmt != null && cmt.reSearchForward("subpart=\"([^\"]+)\"")) {
			subpart = cmt.matchString(1);
		}
	}

	public Element toXML(Document document) {
		Element elm = document.createElement("tree");
		// When the document carries user data "commentInBody", the comment is written inside the
		// body element after a "##end##" line instead of as a separate comment element; the XML
		// constructor splits it back out.
		boolean commentInBody = document.getUserData("commentInBody") != null;
		elm.setAttribute("id", id);
		if (label != null)
			elm.setAttribute("label", label);
		if (props != null)
			for (Map.Entry<String, String> e : props.entrySet())
				elm.setAttribute(e.getKey(), e.getValue());
		if (subpart != null) {
			String cmt = String.format("subpart=\"%s\"", subpart);
			elm.appendChild(document.createComment(cmt));
		}
		if (title != null)
			elm.appendChild(title.toXML(document, "title", true));
		if (comment != null && commentInBody) {
			Text text;
			if (body != null) {
				text = new Text(body);
				if (!bodyNoBreak)
					text.insert("\n");
				text.endOfBuffer();
				if (!text.bolp())
					text.insert("\n");
			} else {
				// With no body, the marker still sits on a line after a newline, so it follows the
				// same layout as a body that starts on its own line.
				text = new Text("\n");
				text.endOfBuffer();
			}
			text.insert("##end##\n");
			text.insert(comment);

			// Trims whitespace at the end of the combined text so the element ends at the
			// comment's last non-blank character.
			text.skipCharsBackward(true, ' ', '\n', '\t');
			if (!text.eobp())
				text.deleteRegion(text.point(), text.pointMax());
			Element e = text.toXML(document, "body", false);
			elm.appendChild(e);
		} else {
			if (body != null) {
				Text bdy = body;
				// For example, body "abc" with bodyNoBreak false is written as "\nabc", and the
				// XML constructor strips that newline again.
				if (!bodyNoBreak) {
					bdy = new Text();
					bdy.insert("\n").insert(body);
				}
				Element e = bdy.toXML(document, "body", false);
				elm.appendChild(e);
			}
			if (comment != null)
				elm.appendChild(comment.toXML(document, "comment"));
		}
		for (Section child : children)
			elm.appendChild(child.toXML(document));
		return elm;
	}

	/*** cloneable ***/
	public Section clone(boolean deep, boolean recursive) {
		// Unless deep is set, the copy shares the title, body and comment Text objects with this
		// node.
		Section copy = super.clone(deep, recursive);
		if (deep) {
			if (title != null)
				copy.title = title.clone();
			if (body != null)
				copy.body = body.clone();
			if (comment != null)
				copy.comment = comment.clone();
		}
		return copy;
	}

	public Text getText() {
		Text text = new Text();
		printText(text, null);
		return text;
	}

	/**
	 * When id ends with the hyphenated label, the id prefix is written bold and the label bold
	 * italic, so setText can recover both. For example, id "3-Intro" with label "Intro" gives bold
	 * "3-" and bold-italic "Intro". positions, if given, must hold at least three slots: it
	 * receives the start offsets of title, body and comment, and slots for absent parts are left
	 * untouched.
	 */
	public void printText(Text text, int[] positions) {
		if (label != null && id.endsWith(fixSpaceForID(label)))
			text.insert(Face.bold, id.substring(0, id.length() - fixSpaceForID(label).length()))
				.insert(Face.boldItalic, label);
		else
			text.insert(Face.bold, id);
		if (title != null) {
			text.insert(" ");
			if (positions != null)
				positions[0] = text.point();
			text.insert(Face.italic, title.toString());
		}
		if (body != null) {
			text.insert(bodyNoBreak ? " " : "\n");
			if (positions != null)
				positions[1] = text.point();
			text.insert(body);
		}
		if (comment != null) {
			if (!text.bolp())
				text.insert("\n");
			text.insert("##end##\n");
			if (positions != null)
				positions[2] = text.point();
			text.insert(comment);
		}
		text.beginningOfBuffer();
	}

	private String sourceName;
	private int rowColPart;

	public void setOrigin(String name, int row, int col, int part) {
		sourceName = name;
		// Row goes in bits 16 and up, col in bits 8–15, part in bits 0–7. For example, row 2, col
		// 3, part 1 gives 131072 + 768 + 1 = 131841. col and part must stay within 0–255 or they
		// overlap the next field.
		rowColPart = (row << 16) | (col << 8) | part;
	}

	public int getRowColPart() {
		return rowColPart;
	}

	public int getRow() {
		// Until setOrigin is called, rowColPart is 0, so this returns 0, not -1.
		return (rowColPart < 0) ? -1 : (rowColPart >> 16);
	}

	public int getCol() {
		return (rowColPart < 0) ? -1 : ((rowColPart >> 8) & 0xFF);
	}

	public boolean isAt(int row, int col) {
		// Drops the part byte and compares row and col together. For example, 131841 >> 8 = 515 =
		// (2 << 8) | 3.
		return (rowColPart >> 8) == ((row << 8) | col);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || !(obj instanceof Section))
			return false;
		Section other = (Section)obj;
		// sourceName is compared by reference, not by contents. A section without an origin equals
		// only itself, which matches the identity hash used below.
		return sourceName != null && sourceName == other.sourceName &&
			rowColPart == other.rowColPart;
	}

	@Override
	public int hashCode() {
		if (sourceName == null)
			return super.hashCode();
		final int prime = 31;
		int hash = sourceName.hashCode();
		hash = prime * hash + rowColPart;
		return hash;
	}

	/*** accessors ***/
	public Section self() {
		return this;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String lbl) {
		label = lbl;
	}

	public Text getTitle() {
		// Rewinds the cursor and returns the stored Text itself, so edits by the caller change
		// this section.
		if (title != null)
			title.beginningOfBuffer();
		return title;
	}

	public void setTitle(Text ttl) {
		title = ttl;
	}

	public Text getBody() {
		if (body != null)
			body.beginningOfBuffer();
		return body;
	}

	public void setBody(Text bdy) {
		body = bdy;
	}

	public Text getComment() {
		if (comment != null)
			comment.beginningOfBuffer();
		return comment;
	}

	public void setComment(Text cmt) {
		comment = cmt;
	}

	public void setText(Text text) {
		Region r = new Region();

		// Parses from the very start of the whole text, so the cursor position it arrives with
		// does not matter.
		text.widen();
		text.beginningOfBuffer();

		//屬性找 entity 與名目
		if (!text.eolp()) {
			// A bold-italic first run is all label, and id is its hyphenated form. A bold run
			// followed by a bold-italic run makes that second run the label. A bold run, a normal
			// italic run and a further bold run make the last run the label. In the last two
			// cases, id is the hyphenated text up to the label's end.
			Face face = text.getTextProperty(0, Face.class, r);
			if (face != null && face.weight == Face.Weight.BOLD) {
				text.gotoChar(r.to);
				id = text.substring(0, r.to);
				if (face.style == Face.Style.ITALIC) {
					label = text.substring(0, r.to);
					id = fixSpaceForID(label);
				} else if (!text.eolp()) {
					face = text.getTextProperty(r.to, Face.class, r);
					if (face != null && face.style == Face.Style.ITALIC) {
						text.gotoChar(r.to);
						if (face.weight == Face.Weight.BOLD) {
							id = fixSpaceForID(text.substring(0, r.to));
							label = text.substring(r.from, r.to);
							text.gotoChar(r.to);
						} else { // face.weight == Face.Weight.NORMAL
							face = text.getTextProperty(r.to, Face.class, r);
							if (face != null && face.weight == Face.Weight.BOLD) {
								id = fixSpaceForID(text.substring(0, r.to));
								label = text.substring(r.from, r.to);
								text.gotoChar(r.to);
							}
						}
					}
				}
			}
		}

		if (id != null) {
			// After a styled id, spaces followed by italic text make the rest of the line the
			// title. Spaces followed by anything else mean the body starts on the same line.
			if (text.lookingAt("( +).")) {
				text.gotoChar(text.matchEnd(1));
				Face face = text.getTextProperty(text.point(), Face.class);
				if (face != null && face.style == Face.Style.ITALIC) {
					title = text.subText(text.point(), text.lineEndPosition());
					text.forwardLine(1); //set cursor "start of next line."
				} else {
					bodyNoBreak = true;
				}
			} else {
				text.forwardLine(1); //set cursor "start of next line."
			}
		} else {
			text.beginningOfBuffer();
			// Unstyled text uses its first word as both id and label. Text that starts with a
			// space or newline gets a generated id instead.
			if (text.lookingAt("([^ \n]+)")) { //specify ID
				id = label = text.matchString(1);
				text.gotoChar(text.matchEnd(0));
			} else {
				id = "#" + count++;
			}

			if (text.lookingAt("( +).")) { //C/V/__letter__. ...title (probably)...
				text.gotoChar(text.matchEnd(1));
				// The rest of the line counts as a title only if it has no sentence break (". ",
				// "。", "．") and does not end in punctuation. For example, "1 Scope" gives the
				// title "Scope", while "1 This is it." leaves "This is it." as a same-line body.
				if (!text.lookingAt(".*?(\\. |。|．)") &&
					text.lookingAt("[^.。．\n]*[^.,、。，．]$"))
				{
					title = text.subText(text.point(), text.matchEnd(0));
					text.forwardLine(1); //set cursor "start of next line."
				} else {
					bodyNoBreak = true;
				}
			} else {
				text.forwardLine(1); //set cursor "start of next line."
			}
		}

		//寫內文
		if (!text.eobp()) {
			int pos = text.point();
			// The body stops before the newline that precedes the marker line, and everything
			// after the marker is the comment. If the marker comes right at the body start, body
			// is not set.
			if (text.reSearchForward("^(--<end of item>--|##end##)\n")) {
				if (pos < text.matchBeginning(0))
					body = text.subText(pos, text.matchBeginning(0) - 1);
				comment = text.subText(text.matchEnd(0), text.pointMax());
			} else {
				body = text.subText(pos, text.pointMax());
			}
		}
	}

//------------------------------------------------------------------------------

	private static class ExtraNL extends SimpleProperty {}	// 記額外新行
	/**
	 * One shared marker instance, attached to the newline that detectIDandTitle inserts.
	 */
	private static ExtraNL extraNL = new ExtraNL();

	private void detectIDandTitle(Text text) {
		text.beginningOfBuffer();
		if (text.eobp()) {
			id = label = "#" + count++;
			return;
		}

		// The first run of spaces decides the split. If it lies inside the first line, the text
		// after it is a title candidate. If it ends the line, it is deleted. If it is beyond the
		// line, the whole first line is the id.
		int eol = text.indexOf("\n");
		if (eol < 0)
			eol = text.pointMax();
		int sep;
		int titleLen = 0;
		if (text.reSearchForward(" +", true)) {
			if (text.point() < eol) {
				sep = text.point() - 1;
				titleLen = eol - sep;
			} else if (text.point() == eol) {
				sep = text.matchBeginning(0);
				text.deleteRegion(sep, eol);
			} else {
				sep = eol;
				text.gotoChar(sep);
			}
		} else {
			sep = eol;
			text.gotoChar(sep);
		}

		if (titleLen > 0) {
			int c = text.charAfter(eol - 1);
			// The candidate is treated as sentence text when the line ends in 、 る う す, or when "。"
			// appears by the end of the line.
			if (c == '、' || c == 'る' || c == 'う' || c == 'す' ||
				(text.searchForward("。") && text.point() <= eol))
			{
				// 標題排除情形：內容句會碰到空白，"上、中、下是也"、"和ず、後悔せず、與奪せず"
				titleLen = 0;
				// If the search left the cursor at or before the separator, a generated id line is
				// inserted at the top. Otherwise the first word becomes the id and the separating
				// spaces become a newline. Either way, the inserted newline gets extraNL.
				if (text.point() <= sep) {
					text.beginningOfBuffer();
					id = "#" + count++;
					text.insert(id, "\n");
				} else {
					id = text.substring(0, sep);
					text.gotoChar(sep);
					text.deleteChar(1); // 刪了分隔空白
					while (Character.isWhitespace(text.followingChar()))
						text.deleteChar(1);
					eol = text.point();
					text.insert("\n");	// 內容標題變正規格式
				}
				text.putTextProperty(text.point() - 1, text.point(), extraNL);
				return;
			}
		}
		id = text.substring(0, sep);
		if (sep == eol) {
			text.gotoChar(sep);
			if (sep < text.pointMax())
				text.forwardChar(1);
		} else {
			text.gotoChar(sep + 1);
			// Removes extra whitespace after the separator and shrinks eol by one for each
			// character removed, so it still points at the line end.
			while (Character.isWhitespace(text.followingChar())) {
				text.deleteChar(1);
				eol--;
			}
			titleLen = eol - text.point();
		}
	}

	//
	// 用指定的id在node與其子代(如有的話)中探詢(遞迴式)，而回傳所見的node。若
	// 未找到指定的id，則回傳null。
	//
	public Section findByID(String targetID) {
		if (id.equals(targetID))
			return this;

		// Children are searched in order, so the first match in pre-order is returned.
		for (Section child : children) {
			Section found = child.findByID(targetID);
			if (found != null)
				return found;
		}

		return null;
	}

	public String getSubpart() {
		if (subpart != null)
			return subpart;
		// Walks up the ancestors until one has a subpart; returns null if none has.
		if (getParent() != null)
			return getParent().getSubpart();
		return null;
	}

	/**
	 * Extra XML attributes. It stays null until an attribute or property is set, and setting a
	 * null value removes the key.
	 */
	public Map<String, String> props;

	public String getProperty(String key) {
		return (props != null) ? props.get(key) : null;
	}

	public void setProperty(String key, String val) {
    	if (val == null) {
    		if (props != null)
    			props.remove(key);
    	} else {
    		if (props == null)
    			props = new HashMap<String, String>();
    		props.put(key, val);
    	}
	}
}
