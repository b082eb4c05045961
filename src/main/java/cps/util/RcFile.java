/*
 * Keeps string properties backed by a file: the constructor loads them, save merges new pairs and
 * rewrites the whole file, and get reads one value.
 */
package cps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RcFile {

    private File rc;
    private String tag;
    private Properties properties = new Properties();

    public RcFile(String fname, String tag) {

	rc = new File(fname);
	this.tag = tag;
	
	// load existing properties.
	try (FileInputStream fis = new FileInputStream(rc)) {
	    // A missing or unreadable file is only printed, and the object keeps whatever was loaded.
	    properties.load(fis);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /*
     * Save properties.
     * @param props pairs of key and value (key,val,key,val,...)
     */
    public void save(String... props) {

	// A trailing key without a value is ignored, and tag becomes the header comment of the stored
	// file.
	for (int i=0; i+1<props.length; i+=2)
	    properties.setProperty(props[i], props[i+1]);
	
	try {
	    rc.createNewFile();
	    try (FileOutputStream fos = new FileOutputStream(rc)) {
		properties.store(fos, tag);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public String get(String key) {

	return properties.getProperty(key);
    }
}
