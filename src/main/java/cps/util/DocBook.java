/*
 * Holds one DocRoot per sheet, loaded from an XML document, an XLSX workbook or a Markdown file,
 * and writes them back as XLSX, XML, Markdown or HTML. Each load path handles every sheet the same
 * way: it appends the raw source (an Element or SSSheet) to docRootSources, the sheet name to
 * snames, and a DocRoot, or a null placeholder, to the list itself, so all three stay
 * index-aligned. getDocRoot retries a null entry from its stored source and caches the result.
 * Markdown goes through TXtruct rule files and HTML through an XSL stylesheet, both found under
 * the parent directory of this class's code source. main runs --convert, --toc and --id from the
 * command line.
 */
package cps.util;

import cps.ss.SSBook;
import cps.ss.SSSheet;
import cps.txtr.TXtruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**************************************************************************
 * DocBook multiple DocRoots managed.
 * 
 *************************************************************************/
public class DocBook extends ArrayList<DocRoot>{

	//----------------------------------------------------------
	//------ STATIC FIELDS
    //----------------------------------------------------------
	public static String docBookTopNodeName="XMLtable";

	//----------------------------------------------------------
	//------ INSTANCE FILEDS
	//----------------------------------------------------------
	private String fname; // given constructor
	/**
	 * Returns the parent of the location this class was loaded from, for example the folder
	 * holding its jar, or null when that location is not a valid URI.
	 */
	private static File getInstalledDir(){
		ProtectionDomain pd = DocBook.class.getProtectionDomain();
		CodeSource cs=pd.getCodeSource();
		URL url=cs.getLocation();
		try{
			return Paths.get(url.toURI()).toFile().getParentFile();
		}
		catch(URISyntaxException ex){ ex.printStackTrace(); }
		return null;
	}
    /**
     * Raw source of each sheet, at the same index as its DocRoot, so getDocRoot can rebuild an
     * entry that failed to parse.
     */
    private List<Object> docRootSources=new ArrayList<>(); // Element/SSSheet
    /**
     * Sheet names at the same indexes; an XML sheet with neither a name value nor a leading header
     * leaves a null entry.
     */
    private List<String> snames=new ArrayList<>();

    //----------------------------------------------------------
    //------ CONSTRUCTOR
    //----------------------------------------------------------
	public DocBook(File file){
		// Setting fname before loading makes the load methods keep it rather than derive a name
		// from the content.
		this.fname=file.getName();
		// The extension match is case-sensitive, so "DATA.XML" reaches the default branch and
		// throws.
		switch(FilenameUtils.getExtension(fname)){
		case "xml":
			loadFromDocument(XML.readDocument(file));
			break;
		case "xlsx":
			try{
				loadFromSSBook(new SSBook(file.getAbsolutePath()));
			}
			catch(IOException ex){
				throw new RuntimeException("xlsx load error "+ex.getMessage());				
			}
			break;
		case "md":
			try{
				// Markdown is first turned into an XML Document by the tact-md-xml.txtr rules,
				// then loaded like any XML file.
				File txtrdir=new File(getInstalledDir(),"txtr");
				File txtrFile=new File(txtrdir,"tact-md-xml.txtr");
				TXtruct txtr=new TXtruct(new FileInputStream(txtrFile),"");
				FileInputStream fis=new FileInputStream(file);
				loadFromDocument(txtr.transformToDocument(fis));
			}
			catch(Exception ex){
				throw new RuntimeException("md load error "+ex.getMessage());				
			}
			break;
		default:
			throw new RuntimeException("Unsupported file: "+file.getName());
		}
	}
	/**
	 * fname is still null here, so loadFromDocument derives it from the document URI.
	 */
	public DocBook(Document document){
		loadFromDocument(document);
	}
	public DocBook(Element elm){
		loadFromElement(elm);
	}
	public DocBook(SSBook ssBook){
		loadFromSSBook(ssBook);
	}
	private void loadFromDocument(Document document){
		// A null or malformed document URI is caught and leaves an empty name instead of null.
		if(fname==null){
			try{
				URI uri=new URI(document.getDocumentURI());
				File file=new File(uri.toURL().getPath());
				fname=file.getName();
			}
			catch(Exception e){
				e.printStackTrace();
				fname="";
			}
		}
		loadFromElement(document.getDocumentElement());
	}
	private void loadFromElement(Element elm){
		if(fname==null){
			// A root element named "file" can supply the name through its name value.
			if("file".equals(elm.getNodeName()))
				fname=XML.getString(elm,"name");
		}
		// Only direct children named "sheet" become entries; other children are skipped.
		for(elm=XML.first(elm);elm!=null;elm=XML.next(elm)) if("sheet".equals(elm.getNodeName())){
			docRootSources.add(elm);
			String sname=XML.getString(elm,"name");
			System.err.println("DocBook.loadFromElement sheet="+sname);
			// Without a name, the doc name of a leading header child is used instead.
			if(sname==null){
				Element h=XML.first(elm);
				if("header".equals(h.getNodeName())){
					DocRoot.Header header=new DocRoot.Header(h);
					sname=header.getDocName();
				}
			}
			snames.add(sname);
			// A sheet that fails to parse still gets a null slot, keeping indexes aligned with
			// docRootSources and snames.
			try{ add(new DocRoot(elm,fname)); }
			catch(Exception ex){	
				add(null);
			}
		}
	}
	private void loadFromSSBook(SSBook ssBook){
		if(fname==null){
			fname=ssBook.getFileName();
			if(fname==null) fname="";
		}
		for(int i=0;i<ssBook.numSheets();i++){
			SSSheet sheet=ssBook.getSheet(i);
			docRootSources.add(sheet);
			snames.add(sheet.name());
	        // Unlike the XML path, a failing sheet here throws out of the constructor.
	        add(new DocRoot(sheet,fname));
		}
	}
	/**
	 * Null entries are retried through getDocRoot; any that still fail are left out, so the result
	 * can have fewer children than there are sheets.
	 */
	public Element toXML(Document document){
		Element elm=document.createElement(docBookTopNodeName);
		for(int s=0;s<size();s++){
			DocRoot doc=getDocRoot(s);
			if(doc!=null) elm.appendChild(doc.toXML(document));
		}
		return elm;
	}
	public SSBook toSSBook(){
		SSBook ssBook=new SSBook();
		for(int s=0;s<size();s++){
			DocRoot doc=getDocRoot(s);
			if(doc!=null) ssBook.addSheet(doc.toSheet());
		}
		return ssBook;
	}
	public void write(File file,String...props){
		String ext=FilenameUtils.getExtension(file.getName());
		// Only xlsx skips the DOM; every other extension first builds a Document whose root is
		// named docBookTopNodeName.
		if("xlsx".equals(ext)){
			SSBook ssBook=toSSBook();
			try{
			  ssBook.setDefaultStyle("wtp9|1111|");
			  ssBook.write(file.getAbsolutePath());
			}
			catch(IOException ex){
				throw new RuntimeException("XML write error "+ex.getMessage());	
			}
		}
		else{
		Document document=XML.newDocument();
		document.appendChild(toXML(document));
		switch(ext){
		case "xml":
			XML.writeDocument(document,file,"title","body","link","b","i","table","td","tr","p");
			break;
		case "md":
			try{
				File txtrdir=new File(getInstalledDir(),"txtr");
				// Uses the reverse rule file tact-xml-md.txtr and prints the result as UTF-8.
				File txtrFile=new File(txtrdir,"tact-xml-md.txtr");
				TXtruct txtr=new TXtruct(new FileInputStream(txtrFile),"");
				FileOutputStream fos=new FileOutputStream(file);
				PrintStream ps=new PrintStream(fos,true,"utf-8");
				ps.print(txtr.transformToString(document));
			}catch(Exception ex){
				throw new RuntimeException("md write error "+ex.getMessage());
			}
			break;
		case "html":
			try{
				File tactdir=null;
				ProtectionDomain pd = DocBook.class.getProtectionDomain();
				CodeSource cs=pd.getCodeSource();
				URL url=cs.getLocation();
				try{
					tactdir=Paths.get(url.toURI()).toFile().getParentFile();
				}
				catch(URISyntaxException ex){ ex.printStackTrace(); System.exit(1); }
				
				TransformerFactory transFact = TransformerFactory.newInstance();
				// The stylesheet must sit in the same directory that getInstalledDir returns; a
				// missing file is reported before any transform runs.
				File xsl=new File(tactdir,"tactreport2html.xsl");
				if(!xsl.exists()) throw new RuntimeException("tactreport2html.xsl is missing");
				StreamSource source=new StreamSource(xsl);
				Transformer trans=transFact.newTransformer(source);
				StreamResult result=new StreamResult(file);
				trans.transform(new DOMSource(document),result);
			}catch(Exception ex){
				throw new RuntimeException("html write error "+ex.getMessage());
			}
			break;
		default:
            throw new RuntimeException("Unsupported extension: "+ext);
		}
		}
	}
    /**
     * An index outside the list throws IndexOutOfBoundsException from get before any rebuild is
     * tried.
     */
    public DocRoot getDocRoot(int snum){
    	DocRoot docRoot=get(snum);
    	if(docRoot==null){
    		Object source=docRootSources.get(snum);
    		try{
	    		if(source instanceof Element)
	    			docRoot=new DocRoot((Element)source,fname);
	    		else if(source instanceof SSSheet)
	    			docRoot=new DocRoot((SSSheet)source,fname);
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    		// Only a successful build is cached, so a source that keeps failing is parsed again on
    		// every call.
    		if(docRoot!=null) set(snum,docRoot); // cache as we can use docRoot later
    	}
    	System.err.printf("getDocRoot = %s\n",docRoot!=null?docRoot.getID():null);
    	return docRoot;
    }
    public List<String> getSheetNames(){ return snames; }
	//----------------------------------------------------------
	// MAIN
    //----------------------------------------------------------
    private static void error(String fmt,Object... args){
    	System.err.printf(fmt,args);
    	System.err.println();
    	System.exit(1);
    }
    /**
     * Arguments run left to right, so one run can hold several commands; the process exits with 0
     * only after all of them finish.
     */
    public static void main(String...args){
    	boolean withTitle=false;
    	for(int i=0;i<args.length;i++){
    		switch(args[i]){
    		case "--convert":
    			// Needs an input and an output path after the flag; for
    			// {"--convert","a.xml","b.md"} at i=0 the check 2>=3 fails, so a.xml is read, b.md
    			// is written and i ends at 2.
    			if(i+2>=args.length) error("too few argumets for --convert");
    			DocBook docbook=new DocBook(new File(args[++i]));
    			docbook.write(new File(args[++i]));
    			break;
    		// Falls through into --id with titles turned on; withTitle stays true for any later
    		// --id in the same run.
    		case "--toc": withTitle=true;
    		case "--id":
    			if(i+1>=args.length) error("too few argumets for --toc");
    			docbook=new DocBook(new File(args[++i]));
    			// Copied into an effectively final local so the lambda below can read it.
    			boolean printTitle=withTitle;
    			for(int s=0;s<docbook.size();s++){
    				DocRoot docroot=docbook.getDocRoot(s);
    				if(docroot==null) continue;
    				System.out.printf("## DOCUMENT:%d ##\n%s\n",s,docroot.getHeader());
    				// Prints each section ID that traverse visits, adding a space and the title
    				// when titles are on and the title is not null.
    				docroot.traverse(sec->{
    					System.out.printf("%s%s\n",sec.getID(),printTitle&&sec.getTitle()!=null?" "+sec.getTitle():"");
    				});
    			}
    			break;
			default: error("unknown argument: %s", args[i]);
    		}
    	}
    	System.exit(0);
    }
}
