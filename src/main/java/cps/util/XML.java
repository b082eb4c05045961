/*
 * Wraps the JDK's DOM parser and a hand-written serializer, turning their checked exceptions into
 * RuntimeException with a message. writeDocument walks the tree itself, so indentation follows the
 * element structure and whitespace-only text is dropped, while mixed content is written unchanged.
 * first and next step over text and comment nodes to reach elements.
 */
package cps.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM helpers: read, create and write documents, attributes and child elements.
 */
public class XML {
	/**
	 * A new builder on each call, with the factory's default settings.
	 */
	private static DocumentBuilder builder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Document readDocument(File file) {
		try {
			return builder().parse(file);	// the document's URI is the file's
		}
		catch (Exception ex) {
			throw new RuntimeException("XML read error " + file + ": " + ex.getMessage());
		}
	}

	public static Document newDocument() {
		return builder().newDocument();
	}

	// UTF-8, indented, except the content of the inline elements and of
	// elements holding text, which is written as it is
	public static void writeDocument(Document document, File file, String... inline) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The root starts at indent "", so its children get two spaces.
		write(sb, document.getDocumentElement(), "", Arrays.asList(inline));
		sb.append('\n');
		try {
			Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8);
		}
		catch (IOException ex) {
			throw new RuntimeException("XML write error " + ex.getMessage());
		}
	}

	private static void write(StringBuilder sb, Node node, String indent, List<String> inline) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			sb.append('<').append(node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				sb.append(' ').append(a.getNodeName()).append("=\"")
					.append(escape(a.getNodeValue(), true)).append('"');
			}
			if (!node.hasChildNodes()) {
				sb.append("/>");
				break;
			}
			sb.append('>');
			// A null indent means an ancestor was written as is, so everything below is written
			// without added whitespace; any non-blank text child also turns this on, so
			// <p>a<b>x</b></p> stays on one line.
			boolean asIs = indent == null || inline.contains(node.getNodeName());
			for (Node n = node.getFirstChild(); n != null && !asIs; n = n.getNextSibling())
				asIs = n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().isBlank();
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (asIs)
					write(sb, n, null, inline);
				else if (n.getNodeType() != Node.TEXT_NODE) {
					// In indented mode the text children are all blank and are dropped; each other
					// child goes on its own line.
					sb.append('\n').append(indent).append("  ");
					write(sb, n, indent + "  ", inline);
				}
			}
			if (!asIs)
				sb.append('\n').append(indent);
			sb.append("</").append(node.getNodeName()).append('>');
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			sb.append(escape(node.getNodeValue(), false));
			break;
		// Comment text is written without escaping; node types not listed here write nothing.
		case Node.COMMENT_NODE:
			sb.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		}
	}

	private static String escape(String str, boolean attr) {
		str = str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Newlines and tabs in attribute values become character references because a parser
		// normalizes literal ones to spaces.
		return attr ? str.replace("\"", "&quot;").replace("\n", "&#10;").replace("\t", "&#9;") : str;
	}

	// the attribute's value, or null when absent
	public static String getString(Element elm, String attr) {
		return elm.hasAttribute(attr) ? elm.getAttribute(attr) : null;
	}

	public static Map<String, String> getAttributes(Element elm) {
		// Keeps the order the NamedNodeMap gives.
		Map<String, String> map = new LinkedHashMap<>();
		NamedNodeMap attrs = elm.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		return map;
	}

	// first child element, or null
	public static Element first(Element elm) {
		return element(elm.getFirstChild());
	}

	// next sibling element, or null
	public static Element next(Element elm) {
		return element(elm.getNextSibling());
	}

	/**
	 * Starts at n itself and walks its following siblings, skipping text, comments and other
	 * non-element nodes.
	 */
	private static Element element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element)n;
	}
}
