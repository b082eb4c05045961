/*
 * Tests of DocBook reading and writing a sectioned document as XML, xlsx, Markdown and HTML, its
 * command-line table of contents and id listing, and the Section, DocRoot.Header and Text face
 * handling beneath it. Most tests load the sample XML, flatten it with describe, and compare that
 * flat text across a round trip through another format, so a field lost by any writer or reader
 * shows up as a differing line. Other tests feed crafted sheets to check that a sheet with a
 * non-numeric column width is dropped while the other sheets still load.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import cps.ss.SSSheet;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DocBookTest {
    /**
     * One sheet with a header carrying attributes and nested tree sections; the XML comment inside
     * tree 1-1 comes back as its subpart "A", and the label attribute as the label of Art-2.
     */
    static final String XML_DOC = """
        <XMLtable>
          <sheet name="civil">
            <header domain="law" doc-name="civil" year="2020">Civil Code</header>
            <tree id="1"><title>General provisions</title><body>
        First line. Still the first.
        Second line.</body><comment>Note on 1.</comment>
              <tree id="1-1"><!--subpart="A"--><title>Purpose</title><body>
        Body of 1-1.</body></tree>
              <tree id="Art-2" label="Art 2"><title>Scope. Wide</title></tree>
            </tree>
            <tree id="2"><title>Final</title></tree>
          </sheet>
        </XMLtable>
        """;

    // every section as id|label|title|body|comment|subpart|level
    static String describe(DocBook book) {
        // Gives one block per document: a line with its id and header, then one line per section.
        // String.join writes null fields as "null", so an absent label or body still holds its
        // place in the line.
        return book.stream().map(doc -> {
            StringBuilder sb = new StringBuilder(doc.getID() + " " + doc.getHeader() + "\n");
            doc.traverse(s -> {
                // traverse visits the root itself as well, and the root is already on the first
                // line.
                if (s != doc)
                    sb.append(String.join("|", s.getID(), s.getLabel(), String.valueOf(s.getTitle()),
                        String.valueOf(s.getBody()), String.valueOf(s.getComment()), s.getSubpart(),
                        String.valueOf(s.getLevel()))).append('\n');
            });
            return sb.toString();
        }).collect(Collectors.joining());
    }

    /**
     * Writes the sample into dir as civil.xml, replacing any earlier copy, so each call yields a
     * fresh file to load.
     */
    static File xmlFile(Path dir) throws Exception {
        Path xml = dir.resolve("civil.xml");
        Files.writeString(xml, XML_DOC);
        return xml.toFile();
    }

    @Test
    void xmlToXlsxToXmlKeepsTheDocument(@TempDir Path dir) throws Exception {
        DocBook book = new DocBook(xmlFile(dir));
        String expect = describe(book);
        // Level 2 marks a child of a top-level section; the body text keeps its leading newline
        // trimmed off.
        assertTrue(expect.contains("1-1|null|Purpose|Body of 1-1.|null|A|2\n"), expect);
        assertTrue(expect.contains("Art-2|Art 2|Scope. Wide|null|null|null|2\n"), expect);

        // The format of each write comes from the file extension alone; the test goes XML to xlsx
        // to XML and expects the same flat description.
        File xlsx = dir.resolve("civil.xlsx").toFile();
        book.write(xlsx);
        new DocBook(xlsx).write(dir.resolve("back.xml").toFile());
        DocBook back = new DocBook(dir.resolve("back.xml").toFile());
        assertEquals(expect, describe(back));
        assertEquals(List.of("civil"), back.getSheetNames());
    }

    @Test
    void markdownRoundTripsThroughXml(@TempDir Path dir) throws Exception {
        new DocBook(xmlFile(dir)).write(dir.resolve("civil.md").toFile());
        String md = Files.readString(dir.resolve("civil.md"));
        // Markdown opens with "# sheet name", then the header text with its attributes in
        // brackets, then "## id title" for each top-level section.
        assertTrue(md.startsWith("# civil\nCivil Code [domain=\"law\" doc-name=\"civil\" year=\"2020\"]\n## 1 General provisions\n"), md);
        assertEquals(describe(new DocBook(xmlFile(dir))), describe(new DocBook(dir.resolve("civil.md").toFile())));

        // Markdown to XML and back to Markdown must give the same bytes as the first Markdown
        // file.
        new DocBook(dir.resolve("civil.md").toFile()).write(dir.resolve("again.xml").toFile());
        new DocBook(dir.resolve("again.xml").toFile()).write(dir.resolve("again.md").toFile());
        assertEquals(md, Files.readString(dir.resolve("again.md")));
    }

    @Test
    void htmlPageShowsTheSections(@TempDir Path dir) throws Exception {
        new DocBook(xmlFile(dir)).write(dir.resolve("civil.html").toFile());
        String html = Files.readString(dir.resolve("civil.html"));
        for (String s : new String[] {"Civil Code", "General provisions", "Second line.", "Note on 1.", "Body of 1-1."})
            assertTrue(html.contains(s), s);
        // An extension with no writer, .txt, throws.
        assertThrows(RuntimeException.class, () -> new DocBook(xmlFile(dir)).write(dir.resolve("civil.txt").toFile()));
    }

    @Test
    void tocListsHeaderAndSections(@TempDir Path dir) throws Exception {
        String file = xmlFile(dir).toString();
        // Runs the DocBook main in a child JVM with this JVM's java and class path; stderr is
        // discarded so only the printed listing is compared.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "cps.util.DocBook", "--toc", file)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        // The listing starts with a document index line, then the header, then the root id with
        // the header text, then one "id title" line per section in tree order.
        assertEquals("""
            ## DOCUMENT:0 ##
            Civil Code [domain="law" doc-name="civil" year="2020"]
            civil Civil Code
            1 General provisions
            1-1 Purpose
            Art-2 Scope. Wide
            2 Final
            """, out);

        // --id without a file exits with 1; the asserted fragment is the exact stderr wording.
        String[] r = GetTextTest.run(dir.toFile(), "DocBook", "--id");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("too few argumets"), r[1]);

        // With the broken sheet in the file, the listing covers only "good" and still exits with
        // 0.
        p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "cps.util.DocBook", "--id", sheets(dir, BROKEN).toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals("## DOCUMENT:0 ##\nGood [doc-name=\"good\"]\ngood\n1\n", new String(p.getInputStream().readAllBytes()));
        assertEquals(0, p.waitFor());
    }

    // a sheet whose column width is no number does not load
    static final String BROKEN = """
        <sheet name="good"><header doc-name="good">Good</header><tree id="1"/></sheet>
        <sheet name="bad"><header doc-name="bad" columns="Part:x">Bad</header><tree id="9"/></sheet>
        """;

    /**
     * Wraps the sheet fragments in an XMLtable root and writes them to sheets.xml, replacing the
     * previous content.
     */
    static File sheets(Path dir, String sheets) throws Exception {
        Path xml = dir.resolve("sheets.xml");
        Files.writeString(xml, "<XMLtable>" + sheets + "</XMLtable>");
        return xml.toFile();
    }

    @Test
    void unreadableAndPartialSheets(@TempDir Path dir) throws Exception {
        // The bad sheet is left out when the book is written, so reading either output back gives
        // only "good".
        DocBook book = new DocBook(sheets(dir, BROKEN));
        book.write(dir.resolve("out.xml").toFile());
        book.write(dir.resolve("out.xlsx").toFile());
        assertEquals(List.of("good"), new DocBook(dir.resolve("out.xlsx").toFile()).getSheetNames());
        assertEquals(List.of("good"), new DocBook(dir.resolve("out.xml").toFile()).getSheetNames());

        // A sheet with neither name nor header still yields its tree, and a sheet with a header
        // but no tree still yields a document.
        book = new DocBook(sheets(dir, """
            <sheet><tree id="1"/></sheet>
            <sheet name="only"><header doc-name="only">Only a header</header></sheet>
            """));
        assertEquals("1", book.getDocRoot(0).getFirstChild().getID());
        // toString puts the header text first, followed by the attribute part, so only the first
        // 13 characters, the length of "Only a header", are compared.
        assertEquals("Only a header", book.getDocRoot(1).getHeader().toString().substring(0, 13));
    }

    @Test
    void columnsAndNestingReachTheSheet(@TempDir Path dir) throws Exception {
        DocBook book = new DocBook(sheets(dir, """
            <sheet name="w"><header doc-name="w" year="2021">Widths</header>
              <columnHeaders><name width="10,20">Part</name><name>Item</name></columnHeaders>
              <tree id="A"><tree id="A0"/><tree id="A1"><tree id="A1a"/><tree id="A1b"/></tree><tree id="A2"/></tree>
            </sheet>
            """));
        DocRoot doc = book.getDocRoot(0);
        assertEquals("title", doc.makeHeaderElement(XML.newDocument(), "title").getNodeName());
        book.write(dir.resolve("w.xml").toFile());
        // The width list "10,20" comes back in the column header string as "Part:10:20".
        assertEquals("Part:10:20,Item", new DocBook(dir.resolve("w.xml").toFile()).getDocRoot(0).getColumnHeaders().toString());

        // In spreadsheet notation A3:A6 is column 0, 0-based rows 2 to 5, the four leaf rows under
        // A; B4:B5 is column 1, rows 3 and 4, the two leaves under A1.
        SSSheet sheet = doc.toSheet();   // header row, names row, then A0 A1a A1b A2
        assertEquals("Item", sheet.getValue(1, 2).toString());
        assertEquals("A3:A6", sheet.getMergedRange(2, 0).formatAsString());
        assertEquals("B4:B5", sheet.getMergedRange(3, 1).formatAsString());
    }

    @Test
    void sectionFromFormattedText() {
        Text text = new Text();
        // The bold run and the bold-italic run form the id, the bold-italic run alone the label,
        // the italic run the title; the following lines up to the ##end## line are the body and
        // the rest is the comment.
        text.insert(Text.Face.bold, "Chap-").insert(Text.Face.boldItalic, "Art 3").insert(" ")
            .insert(Text.Face.italic, "Duties. Of all").insert("\nDo this.\nDo that.\n##end##\nSee 2.");
        Section s = new Section(text);
        // The space in the label "Art 3" becomes a hyphen in the id.
        assertEquals("Chap-Art-3", s.getID());
        assertEquals("Art 3", s.getLabel());
        assertEquals("Duties. Of all", s.getTitle().toString());
        assertEquals("Do this.\nDo that.", s.getBody().toString());
        assertEquals("See 2.", s.getComment().toString());
        // getText rebuilds the same text with the same faces it was parsed from.
        assertEquals(text.bufferStringWithProperty(Text.Face.class),
                     s.getText().bufferStringWithProperty(Text.Face.class));

        text = new Text();   // bold id, then italic, then plain text
        // Only the bold run counts toward the id here; the italic "x" after it is left out.
        text.insert(Text.Face.bold, "Art-5").insert(Text.Face.italic, "x").insert(" of it\nbody");
        assertEquals("Art-5", new Section(text).getID());

        // In plain text the first word is the id, the rest of the first line the title, and later
        // lines the body.
        Section plain = new Section(new Text("7 Short title\nbody"));
        assertEquals("7", plain.getID());
        assertEquals("Short title", plain.getTitle().toString());
        assertEquals("body", plain.getBody().toString());
    }

    @Test
    void facesKeepTheirPlaceAndInlineXmlIsWrittenAsItIs(@TempDir Path dir) throws Exception {
        // Italic pushed over bold shows as italic only; "XY", inserted at 3, carries no face and
        // splits the bold run.
        Text text = new Text("abcdefghij");
        text.pushTextProperty(0, 10, Text.Face.bold);
        text.pushTextProperty(6, 8, Text.Face.italic);
        text.gotoChar(3);
        text.insert("XY");
        assertEquals("<b>abc</>XY<b>def</><i>gh</><b>ij</>", text.bufferStringWithProperty(Text.Face.class));
        // After the insert, positions 4 to 6 hold "Yd", so X stays plain, "Yd" turns bold-italic
        // and the bold run resumes at "ef".
        text.putTextProperty(4, 6, Text.Face.boldItalic);
        assertEquals("<b>abc</>X<bi>Yd</><b>ef</><i>gh</><b>ij</>", text.bufferStringWithProperty(Text.Face.class));

        text = new Text("abcdefghij");
        text.putTextProperty(5, 7, Text.Face.bold);
        // The italic range 2 to 8 wholly covers the bold run at 5 to 7, leaving one interval.
        text.putTextProperty(2, 8, Text.Face.italic);   // covers the bold run whole
        assertEquals(1, text.intervals.size());

        Document document = XML.newDocument();
        Element body = document.createElement("body");
        document.appendChild(body);
        body.appendChild(document.createTextNode("text "));
        body.appendChild(document.createElement("box")).appendChild(document.createElement("item")).setTextContent("x");
        XML.writeDocument(document, dir.resolve("b.xml").toFile());
        // Mixed content is written inline, with no line breaks or indentation added inside body.
        assertTrue(Files.readString(dir.resolve("b.xml")).endsWith("<body>text <box><item>x</item></box></body>\n"));
    }

    @Test
    void headerFromFileNameAndText(@TempDir Path dir) throws Exception {
        // The underscore-separated parts of the file name fill domain, doc-name, date and
        // ver-info, and the extension is dropped.
        DocRoot.Header h = new DocRoot.Header("law_civil_20200401_v2.xlsx");
        assertEquals("law", h.getDomain());
        assertEquals("civil", h.getDocName());
        assertEquals("20200401", h.getDate());
        assertEquals("v2", h.getVerInfo());
        String line = "Civil Code [doc-name=\"civil\" ymd=\"20200401\" ver-info=\"v2\"]";
        // A header parsed from text gives back the same line from toString, with its bracket
        // attributes readable.
        h = new DocRoot.Header(new Text(line));
        assertEquals(line, h.toString());
        assertEquals("civil", h.getDocName());
        assertEquals("v2", h.getVerInfo());
        // a_b_c_d.xml has as many parts as the name above, yet it throws.
        assertThrows(RuntimeException.class, () -> new DocRoot.Header("a_b_c_d.xml"));

        DocRoot doc = new DocBook(xmlFile(dir)).getDocRoot(0);
        // The name joins domain, doc-name and year from the sample header with underscores.
        assertEquals("law_civil_2020", doc.getName());
        assertEquals("Purpose", doc.getSectionAt(1, 1).getTitle().toString());
        assertEquals(List.of("1", "1-1"), doc.getSectionsMatchingPattern("1.*").stream().map(Section::getID).toList());
        // Editing the body of the copy leaves the original body as it was, and the copy keeps its
        // children.
        Section copy = doc.findByID("1").clone(true, true);
        copy.getBody().insert("changed ");
        assertEquals("First line. Still the first.\nSecond line.", doc.findByID("1").getBody().toString());
        assertEquals("1-1", copy.getFirstChild().getID());
    }
}
