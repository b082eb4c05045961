package cps.txtr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**************************************************************************
 * TXtruct: rule-driven converter between line-structured text and XML.
 *
 * A rule file (UTF-8) holds rules at the start of a line, each with its
 * actions on the indented lines below it; blank lines and lines starting
 * with ';' are comments.
 *   root NAME          the document element (default "root")
 *   match REGEX        a text line rule: the whole line matches REGEX
 *     in NAME          condition: the innermost open element is NAME
 *     after NAME       condition: the previous line opened NAME
 *     open NAME DEPTH  open element NAME at DEPTH (a number, or $n: the
 *                      length of group n; the root is at 0), closing the
 *                      open elements at DEPTH or deeper
 *     attr NAME $n     attribute NAME from group n
 *     attrs $n         attributes from group n, written key="value" ...
 *     text $n          text of the element from group n
 *     child NAME $n    child element NAME with group n as text
 *     comment NAME     attribute NAME becomes the comment <!--NAME="value"-->
 *     lines NAME [PFX] the lines no rule matches go into child NAME, PFX
 *                      (\n for a newline) before them; trailing blank
 *                      lines dropped, no child if nothing is left
 *   xslt               the rest of the file is an XSLT stylesheet, used
 *                      for XML to text
 * Rules are tried in order and the first that matches acts; actions act in
 * order on the element opened (or else on the innermost open element).
 * Empty groups give no text or child; unmatched groups give nothing.
 *************************************************************************/
public class TXtruct {
	private static final Pattern KEY_VALUE = Pattern.compile("([^\\s=\"]+)=\"([^\"]*)\"");

	private record Action(String op, String name, int group, int depth, String prefix) {}

	private static class Rule {
		final Pattern pattern;
		String in, after; // conditions
		final List<Action> actions = new ArrayList<>();
		Rule(Pattern pattern) { this.pattern = pattern; }
	}

	// an open element and the lines gathered into its child
	private static class Frame {
		final Element elm;
		Element into;
		String prefix;
		List<String> lines;
		Frame(Element elm) { this.elm = elm; }
	}

	private final String name; // of the rule file, for messages
	private String root = "root";
	private final List<Rule> rules = new ArrayList<>();
	private Templates xslt;

	//----------------------------------------------------------
	// READING RULES
	//----------------------------------------------------------
	public TXtruct(InputStream rules, String name) throws IOException {
		this.name = (name == null || name.isEmpty()) ? "rules" : name;
		List<String> lines = readLines(rules);
		Rule rule = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i), s = line.strip();
			int no = i + 1;
			if (s.isEmpty() || s.startsWith(";"))
				continue;
			String[] w = s.split("\\s+");
			if (Character.isWhitespace(line.charAt(0))) { // action
				if (rule == null)
					throw error(no, "action outside a match rule: " + s);
				addAction(rule, no, w);
				continue;
			}
			rule = null;
			switch (w[0]) {
			case "root":
				arity(no, w, 2);
				root = w[1];
				break;
			case "match":
				if (w.length < 2)
					throw error(no, "match needs a regex");
				try {
					rule = new Rule(Pattern.compile(s.substring(5).strip()));
				} catch (PatternSyntaxException ex) {
					throw error(no, "bad regex: " + ex.getDescription() + " at " + ex.getIndex());
				}
				this.rules.add(rule);
				break;
			case "xslt":
				arity(no, w, 1);
				compileXslt(String.join("\n", lines.subList(i + 1, lines.size())), no);
				return;
			default:
				throw error(no, "unknown rule: " + w[0]);
			}
		}
	}

	private void addAction(Rule rule, int no, String[] w) {
		switch (w[0]) {
		case "in": case "after":
			arity(no, w, 2);
			if (w[0].equals("in")) rule.in = w[1];
			else rule.after = w[1];
			return;
		case "open":
			arity(no, w, 3);
			if (w[2].startsWith("$"))
				rule.actions.add(new Action("open", w[1], group(rule, no, w[2]), -1, null));
			else if (w[2].matches("[1-9][0-9]*"))
				rule.actions.add(new Action("open", w[1], 0, Integer.parseInt(w[2]), null));
			else
				throw error(no, "depth must be a number above 0 or $n: " + w[2]);
			return;
		case "attr": case "child":
			arity(no, w, 3);
			rule.actions.add(new Action(w[0], w[1], group(rule, no, w[2]), 0, null));
			return;
		case "attrs": case "text":
			arity(no, w, 2);
			rule.actions.add(new Action(w[0], null, group(rule, no, w[1]), 0, null));
			return;
		case "comment":
			arity(no, w, 2);
			rule.actions.add(new Action("comment", w[1], 0, 0, null));
			return;
		case "lines":
			if (w.length != 2 && w.length != 3)
				throw error(no, "lines needs a name and an optional prefix");
			String prefix = w.length == 3 ? w[2].replace("\\n", "\n").replace("\\t", "\t") : "";
			rule.actions.add(new Action("lines", w[1], 0, 0, prefix));
			return;
		default:
			throw error(no, "unknown action: " + w[0]);
		}
	}

	private int group(Rule rule, int no, String ref) {
		int n = ref.matches("\\$[0-9]+") ? Integer.parseInt(ref.substring(1)) : 0;
		if (n < 1 || n > rule.pattern.matcher("").groupCount())
			throw error(no, "no such group in the regex: " + ref);
		return n;
	}

	private void arity(int no, String[] w, int n) {
		if (w.length != n)
			throw error(no, w[0] + " needs " + (n - 1) + " argument(s)");
	}

	private IllegalArgumentException error(int no, String msg) {
		return new IllegalArgumentException(name + ":" + no + ": " + msg);
	}

	private void compileXslt(String text, int no) {
		try {
			xslt = TransformerFactory.newInstance().newTemplates(new StreamSource(new StringReader(text)));
		} catch (TransformerException ex) {
			throw error(no, "xslt: " + ex.getMessageAndLocation());
		}
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;)
				lines.add(line);
		}
		return lines;
	}

	//----------------------------------------------------------
	// TEXT TO XML
	//----------------------------------------------------------
	public Document transformToDocument(InputStream text) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
		List<Frame> stack = new ArrayList<>();
		stack.add(new Frame((Element)doc.appendChild(doc.createElement(root))));
		String opened = null; // element opened by the previous line
		int no = 0;
		for (String line: readLines(text)) {
			no++;
			try {
				opened = apply(doc, stack, line, opened);
			} catch (RuntimeException ex) {
				throw new IllegalArgumentException("line " + no + ": " + ex.getMessage(), ex);
			}
		}
		while (!stack.isEmpty())
			close(stack);
		return doc;
	}

	// applies the first matching rule to the line; returns the element name it opened
	private String apply(Document doc, List<Frame> stack, String line, String opened) {
		Frame top = stack.get(stack.size() - 1);
		for (Rule rule: rules) {
			if (rule.in != null && !rule.in.equals(top.elm.getTagName())
				|| rule.after != null && !rule.after.equals(opened))
				continue;
			Matcher m = rule.pattern.matcher(line);
			if (!m.matches())
				continue;
			String result = null;
			Element cur = top.elm;
			for (Action a: rule.actions) {
				String g = a.group > 0 ? m.group(a.group) : null;
				switch (a.op) {
				case "open":
					int depth = a.group > 0 ? (g == null ? 0 : g.length()) : a.depth;
					if (depth < 1 || depth > stack.size())
						throw new IllegalArgumentException(
							a.name + " at depth " + depth + " has no parent (nothing open at depth " + (depth - 1) + ")");
					while (stack.size() > depth)
						close(stack);
					cur = doc.createElement(a.name);
					stack.get(depth - 1).elm.appendChild(cur);
					stack.add(top = new Frame(cur));
					result = a.name;
					break;
				case "attr":
					if (g != null) cur.setAttribute(a.name, g);
					break;
				case "attrs":
					if (g != null)
						for (Matcher kv = KEY_VALUE.matcher(g); kv.find();)
							cur.setAttribute(kv.group(1), kv.group(2));
					break;
				case "text":
					if (g != null && !g.isEmpty()) cur.appendChild(doc.createTextNode(g));
					break;
				case "child":
					if (g != null && !g.isEmpty())
						cur.appendChild(doc.createElement(a.name)).setTextContent(g);
					break;
				case "comment":
					if (cur.hasAttribute(a.name)) {
						String v = cur.getAttribute(a.name);
						cur.removeAttribute(a.name);
						cur.appendChild(doc.createComment(a.name + "=\"" + v + "\""));
					}
					break;
				case "lines":
					finish(top);
					top.into = (Element)cur.appendChild(doc.createElement(a.name));
					top.prefix = a.prefix;
					top.lines = new ArrayList<>();
					break;
				}
			}
			return result;
		}
		if (top.into != null)
			top.lines.add(line);
		else if (!line.isBlank())
			throw new IllegalArgumentException("no rule takes this line in " + top.elm.getTagName() + ": " + line);
		return null;
	}

	private static void close(List<Frame> stack) {
		finish(stack.remove(stack.size() - 1));
	}

	// puts the gathered lines into their child, or drops it if they are blank
	private static void finish(Frame f) {
		if (f.into == null)
			return;
		int n = f.lines.size();
		while (n > 0 && f.lines.get(n - 1).isBlank())
			n--;
		if (n == 0)
			f.elm.removeChild(f.into);
		else
			f.into.setTextContent(f.prefix + String.join("\n", f.lines.subList(0, n)));
		f.into = null;
	}

	//----------------------------------------------------------
	// XML TO TEXT
	//----------------------------------------------------------
	public String transformToString(Document document) throws TransformerException {
		StringWriter out = new StringWriter();
		xslt.newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}
}
