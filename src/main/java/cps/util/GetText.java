/*
 * Looks up translated messages in per-package resource bundles and, run as a program, keeps
 * catalog files and those bundles in step with the messages the sources use. At run time an
 * instance is bound to one package's resources.msg bundle, and __ returns the translation of a
 * message, or the message itself when none is found. The command-line path reads one
 * catalog.LOCALE file per locale and scans each module directory's Java sources for gt.__("...")
 * calls. It then records each message with its current translation in every catalog and rewrites
 * each module's msg_LOCALE.properties and the catalogs. Entries still lacking a translation are
 * listed so they can be filled in and the tool rerun.
 */
package cps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

/*
 * Localization framework
 *   PACKAGEDIR/resources/msg.properties         base messages
 *   PACKAGEDIR/resources/msg_LOCALE.properties  translations
 * In a message, characters #,=,\ are escaped by \.
 */

public class GetText {
    /**
     * Set by --verbose; it only adds per-file progress output while scanning.
     */
    private static boolean verbose;

    private static class BundleData {
        String packageName;
        ResourceBundle bundle;
    }

    /**
     * One BundleData per package name, shared by every no-argument instance created from that
     * package, so their bundle is loaded only once.
     */
    private static Map<String, BundleData> bundleMap = new HashMap<>();

    // A bundle data is associated to each package.
    private BundleData bundleData;

    // Construct a bundle getter object for the package of the caller.
    public GetText() {
        // Stack element 0 is getStackTrace itself and 1 is this constructor, so 2 is the method
        // that called new GetText(); its class gives the package.
        String name = Thread.currentThread().getStackTrace()[2].getClassName();
        try {
            String packageName = Class.forName(name).getPackage().getName();
            bundleData = bundleMap.get(packageName);
            if (bundleData == null) {
                bundleData = new BundleData();
                bundleData.packageName = packageName;
                bundleMap.put(packageName, bundleData);
            }
        }
        catch (ClassNotFoundException e) {
            // bundleData stays null here, so translate returns null and __ gives back each message
            // unchanged.
            e.printStackTrace();
        }
    }

    // Construct a bundle getter object for package pname and given locale.
    // If package pname is not prepared for locale, no translation is available.
    public GetText(String pname, Locale locale) {
        bundleData = new BundleData();
        bundleData.packageName = pname;
        try {
            // The standard lookup falls back through less specific locales, the default locale and
            // the base msg bundle, so a result may come from a more general file.
            bundleData.bundle = ResourceBundle.getBundle(pname+".resources.msg", locale);
        }
        catch (MissingResourceException e) {
            bundleData = null;
        }
    }

    // Construct a bundle getter object for package pname and given locale.
    // localeName is locale name, such as en_US, ja_JP.
    private GetText(String pname, String localeName) {
        // localeName is expected as LANGUAGE_REGION, e.g. "ja_JP" gives language ja and region JP.
        var split = localeName.split("_");
        var locale = new Locale.Builder()
            .setLanguage(split[0]).setRegion(split[1])
            .build();
        bundleData = new BundleData();
        bundleData.packageName = pname;
        try {
            // this locale's message file alone: no default locale, no base bundle
            bundleData.bundle = ResourceBundle.getBundle(pname+".resources.msg", locale,
                new ResourceBundle.Control() {
                    @Override
                    public List<Locale> getCandidateLocales(String base, Locale l) {
                        return List.of(l);
                    }
                    @Override
                    public Locale getFallbackLocale(String base, Locale l) {
                        return null;
                    }
                });
        }
        catch (MissingResourceException e) {
            bundleData = null;
        }
    }

    private static void clear() {
        ResourceBundle.clearCache();
        for (var d : bundleMap.values())
            d.bundle = null;
    }

    // Translate a message according to the current default locale.
    private String translate(String str) {
        // A null bundleData means this instance found no bundle, so it answers null for every
        // message.
        if (bundleData == null) return null;
        // The bundle is loaded on first use with the default locale and cached in the shared
        // BundleData. On failure, only this instance stops looking: the shared entry keeps a null
        // bundle, so other instances will try again.
        if (bundleData.bundle == null) {
            try {
                String base = bundleData.packageName+".resources.msg";
                bundleData.bundle = ResourceBundle.getBundle(base);
            }
            catch (MissingResourceException ex) {
                bundleData = null;
                return null;
            }
        }
        String result = null;
        try {
            // A key missing from the bundle throws, and the result then stays null.
            result = bundleData.bundle.getString(str);
        }
        catch (MissingResourceException e) {
        }
        return result;
    }

    // Translate a message according to the current default locale.
    // The message itself is returned if no translation is found.
    public String __(String str) {
        var result = translate(str);
        // An empty translation counts as none, so the original message is shown.
        return (result != null && result.length()>0) ? result : str;
    }

    // catalog management
    // catalog file format: catalog.LOCALE (e.g. catalog.en_US)
    //   "untranslated message = currently used translation"
    //   Second part may be omitted.
    private static class Entry {
        private String message;
        /**
         * Text after '=' on the catalog line, or null when that part is empty.
         */
        private String catalogTranslation;
        /**
         * What the locale's own msg file gives now, set while modules are scanned; null if the
         * file or key is missing.
         */
        private String currentTranslation;
        /**
         * Set when any scanned module uses the message; unused entries are dropped when the
         * catalog is saved.
         */
        private boolean used;
        /**
         * Line of this entry in the rewritten catalog when it still needs a translation; it stays
         * -1 otherwise, and main reports only positive values.
         */
        private int lineNo = -1;

        // Read an entry from a buffer. This method should be called with the
        // current buffer point at the start of a line.
        private Entry(Text buf) {
            // decodeMessage leaves the point just past the '=', so the rest of the line is the
            // translation; a null message means the line has no '='.
            message = decodeMessage(buf);
            if (message == null) return;
            int eol = buf.lineEndPosition();
            catalogTranslation = buf.substring(buf.point(), eol);
            if (catalogTranslation.isEmpty())
                catalogTranslation = null;
        }

        // Construct an entry for a message not yet in the catalog.
        private Entry(String msg, String trans) {
            message = msg;
            currentTranslation = trans;
        }

        @Override
        public String toString() {
            var buf = new Text(message);
            // Each '#', '=' or '\' in the message is replaced by a backslash and itself, the
            // reverse of decodeMessage, e.g. a=b is written a\=b; the translation is written as
            // is.
            while (buf.reSearchForward("[#=\\\\]")) {
                int c = buf.precedingChar();
                buf.deleteChar(-1);
                buf.printf("\\%c", c);
            }
            buf.endOfBuffer();
            buf.insert("=");
            if (catalogTranslation != null)
                buf.insert(catalogTranslation);
            else if (currentTranslation != null)
                buf.insert(currentTranslation);
            return buf.bufferString();
        }
    }

    private static class Module {
        /**
         * Only files containing a "new GetText()" construction are scanned for messages.
         */
        private static String gt_declare = "new GetText *\\(\\)";
        /**
         * Group 1 captures the text between the quotes of a gt.__("...") call with a single string
         * literal.
         */
        private static String gt_use = "gt\\.__ *\\(\"([^\"]+)\"\\)";
        private String resourceDir;
        private String packageName;
        private Set<String> messages = new HashSet<>();

        // Construct a Module object for the package in directory dirname, scan
        // its sources and update the translations of each catalog.
        private Module(String dirname, Map<String, Catalog> catalogs) {
            resourceDir = dirname+"/resources";
            // The directory path doubles as the package name, e.g. cps/gui becomes cps.gui, so it
            // must be given relative to the source root.
            packageName = dirname.replace('/','.');
            System.err.printf("Checking module %s...", packageName);
            var dir = new File(dirname);
            if (!dir.exists() || !dir.isDirectory()) {
                System.err.printf(" %s does not exist\n", dirname);
                return;
            }
            // The glob covers only .java files directly inside the directory, not its
            // subdirectories.
            try (var stream = Files.newDirectoryStream(dir.toPath(), "*.java")) {
                for (var file : stream)
                    scan(file.toFile());
            }
            catch (IOException | DirectoryIteratorException e) {
                System.err.println(e);
            }
            System.err.printf("done (%d messages)\n", messages.size());

            // Update translation data in catalogs.
            for (var e : catalogs.entrySet()) {
                // This GetText reads only this exact locale's msg file, with no fallback, so
                // currentTranslation reflects what that file holds now.
                var gt = new GetText(packageName, e.getKey());
                var catalog = e.getValue();
                // Every message of this module ends up with an entry in every catalog, which
                // updateMessageFile relies on.
                for (var msg : messages) {
                    Entry entry = catalog.getEntry(msg);
                    String currentTrans = gt.translate(msg);
                    if (entry != null)
                        entry.currentTranslation = currentTrans;
                    else {
                        entry = new Entry(msg, currentTrans);
                        catalog.addEntry(entry);
                        System.err.printf("new entry (%s) = %s\n",
                            catalog.fileName, entry);
                    }
                    // Marks the entry so that Catalog.save keeps it.
                    entry.used = true;
                }
            }
        }

        // extract messages used in a file
        private void scan(File file) {
            if (verbose)
                System.err.print("Scanning "+file+"...");
            Text buf;
            try {
                buf = new Text(file);
            } catch (IOException e) {
                System.err.println(" read failed");
                return;
            }
            if (!buf.reSearchForward(gt_declare)) {
                if (verbose)
                    System.err.println(" no GetText");
                return;
            }
            while (buf.reSearchForward(gt_use)) {
                // Backslash escapes are reduced, e.g. a source text a\\b yields the message a\b.
                String msg = decodeMessage(buf.matchString(1));
                messages.add(msg);
            }
            if (verbose)
                System.err.printf(" done (%d)\n", messages.size());
        }

        // write the messages used in this module and their translations
        // for the locale of the catalog.
        private void updateMessageFile(Catalog catalog) {
            String msgFile = String.format("%s/msg_%s.properties",
                                           resourceDir, catalog.localeName);
            System.err.printf("Checking file %s...", msgFile);
            var props = new Properties();
            boolean needUpdate = false;
            // Prefers the catalog's translation over the current one. A rewrite is needed only
            // when a chosen translation differs from what the msg file now holds.
            for (var msg : messages) {
                // The entry is never null: the constructor added every message of this module to
                // every catalog.
                Entry entry = catalog.getEntry(msg);
                String trans = entry.catalogTranslation;
                if (trans == null)
                    trans = entry.currentTranslation;
                if (trans != null) {
                    if (!trans.equals(entry.currentTranslation))
                        needUpdate = true;
                    props.setProperty(msg, trans);
                }
            }
            // The base locale is always rewritten, since it also produces msg.properties.
            if (!catalog.isBase && !needUpdate) {
                System.err.println("up to date");
                return;
            }
            var file = new File(msgFile);
            // With no translations at all, the file is removed rather than written empty.
            if (props.size() == 0) {
                if (file.exists()) {
                    System.err.print(" deleting...");
                    file.delete();
                    System.err.println(" done");
                }
                return;
            }
            System.err.print(" writing...");
            if (!file.exists()) {
                // Create the resource directory if it does not exist.
                var dir = new File(resourceDir);
                // mkdir creates only the last level, so the module directory itself must exist.
                if (!dir.isDirectory())
                    dir.mkdir();
            }
            String comment = "Messages of "+packageName+" package";
            try (var os = new FileOutputStream(file)) {
                props.store(os, comment);
                System.err.printf(" done (%s messages)\n", props.size());
            } 
            catch (Exception e) {
                System.err.println(" failed");
                e.printStackTrace();
            }
            // The same properties also go to msg.properties, the base bundle that standard lookup
            // falls back to when no locale-specific file matches.
            if (catalog.isBase) {
                msgFile = String.format("%s/msg.properties", resourceDir);
                file = new File(msgFile);
                try (var os = new FileOutputStream(file)) {
                    props.store(os, comment);
                } 
                catch (Exception e) {
                    System.err.println(" failed");
                    e.printStackTrace();
                }
            }
        }

    }

    private static String decodeMessage(String msg) {
        // Each backslash is deleted and the character after it is skipped, so an escaped backslash
        // survives as one.
        if (msg.indexOf("\\")>=0) {
            // unquote \ escaped characters.
            var text = new Text(msg);
            while (text.searchForward("\\")) {
                text.deleteChar(-1);
                text.forwardChar(1);
            }
            msg = text.toString();
        }
        return msg;
    }

    private static String decodeMessage(Text buf) {
        // Scans to the end of the current line. Each backslash is removed and the character after
        // it skipped, so an escaped '=' stays in the message; the first unescaped '=' ends it.
        // Example: a\=b=c gives message a=b with the point left at c. The result is null when the
        // line has no unescaped '='.
        int start = buf.point();
        int limit = buf.lineEndPosition();
        while (buf.point() < limit) {
            int c = buf.followingChar();
            if (c == '\\')
                buf.deleteChar(1);
            else if (c == '=') {
                String msg = buf.substring(start, buf.point());
                buf.forwardChar(1);
                return msg;
            }
            buf.forwardChar(1);
        }
        return null;
    }

    private static void usage(String msg) {
        System.err.printf("Error: %s\n", msg);
        usage();
    }

    private static void usage() {
        System.err.println("""
            Usage: java cps.util.GetText --locale LOCALES --module MODULES
            LOCALES are comma separated locale names: e.g. en_US,ja_JP
            MODULES are comma separated module directories: e.g. cps/gui,cps/util
            """);
        // Exits with status 1, so a call to usage never returns.
        System.exit(1);
    }

    private static class Catalog {
        private static String formatDoc = """
            # Lines starting with '#' (like this line) are comments.
            # Messages and their translations are separated by '='.
            # In a message, characters '#', '=', '' are escaped by '\\'.
            # A translation part is empty if not yet translated.
            """;
        /**
         * Locale name such as ja_JP; it names both the catalog file and the msg_LOCALE.properties
         * files.
         */
        private String localeName;
        /**
         * Only en_US is the base: its entries are not reported as untranslated, and its message
         * files are always rewritten.
         */
        private boolean isBase;
        private String fileName;
        private String adjustName;
        /**
         * Sorted by message, so the saved catalog lists entries in message order.
         */
        private Map<String, Entry> map = new TreeMap<>();
        private boolean modified = false;

        // Construct a catalog by reading existing catalog file (catalog.<locale>).
        private Catalog(String lname) {
            localeName = lname;
            fileName = "catalog."+localeName;
            adjustName = "adjust."+localeName;
            isBase = "en_US".equals(lname);
            System.err.printf("Reading %s...", fileName);
            Text buf = null;
            try {
                buf = new Text(new File(fileName));
            } 
            catch (IOException e) {
                System.err.println(" read error");
                // A missing catalog leaves the map empty, so every scanned message is then added
                // as a new entry.
                return;
            }
            int line = 1;
            var errors = new ArrayList<String>();
            while (!buf.eobp()) {
                // Lines starting with '#' are comments; any other line, including a blank one,
                // must hold a message and '=' or it is reported as invalid.
                if (buf.followingChar() != '#') {
                    Entry entry = new Entry(buf);
                    if (entry.message == null)
                        errors.add(String.format("%s:%d:invalid line:%s",
                                             fileName, line, buf.substring()));
                    else if (map.get(entry.message) != null)
                        errors.add(String.format("%s:%d:duplicated entry:%s",
                                             fileName, line, buf.substring()));
                    else
                        addEntry(entry);
                }
                // Moves to the next line wherever the entry parsing left the point.
                buf.forwardLine(1);
                ++line;
            }
            if (errors.size()>0) {
                System.err.printf("\nFix the following line(s) in %s and retry:\n", fileName);
                for (var s : errors)
                    System.err.println(s);
                // Any bad line stops the tool before any file is written.
                System.exit(1);
            }
            System.err.printf("done (%d messages)\n", map.size());
        }

        private Entry getEntry(String msg) {
            return map.get(msg);
        }

        private void addEntry(Entry entry) {
            map.put(entry.message, entry);
        }

        private String translate(String msg) {
            Entry entry = getEntry(msg);
            return (entry != null) ? entry.catalogTranslation : null;
        }

        /**
         * Rewrites the whole catalog: a header, then the used entries, with unused ones dropped
         * and reported. In a non-base catalog each untranslated entry records its new line, and
         * the result tells whether there were any.
         */
        private boolean save() {
            boolean needUpdate = false;
            var buf = new Text();
            System.err.printf("Writing %s...", fileName);
            buf.insert("### Messages and translations for locale ",
                       localeName, " -*- coding:utf-8-unix -*-", "\n", formatDoc);
            int lineNo = buf.countLines(buf.pointMin(), buf.point())+1;
            for (var entry : map.values()) {
                if (entry.used) {
                    if (entry.catalogTranslation == null && !isBase) {
                        needUpdate = true;
                        entry.lineNo = lineNo;
                    }
                    buf.insert(entry.toString(), "\n");
                    ++lineNo;
                }
                else
                    System.err.printf("\n%s:%s=%s deleted\n",
                        fileName, entry.message, entry.catalogTranslation);
            }
            try {
                buf.writeFile(new File(fileName));
            }
            catch (IOException e) {
                System.err.println(" writing failed: "+fileName);
                System.exit(1);
            }
            System.err.println(" done");
            return needUpdate;
        }

        private boolean needUpdate() {
            // A save is needed when an entry is unused (it will be dropped) or has no translation;
            // otherwise the file is left untouched.
            for (var entry : map.values()) {
                if (!entry.used || entry.catalogTranslation == null)
                    return true;
            }
            return false;
        }
    }

    public static void main(String[] args) {
        String[] localeNames = null;
        String[] moduleDirs = null;
        boolean needUpdate = false;

        Locale.setDefault(new Locale.Builder().setLanguage("en").setRegion("US").build());
        for (int i=0; i<args.length; i++) {
            switch (args[i]) {
            case "--verbose":
            case "-v":
                verbose = true;
                break;
            case "--locale":
            case "-l":
                ++i;
                if (i >= args.length)
                    usage("no locale specified");
                // Locales and module directories are comma-separated lists; both options are
                // required.
                localeNames = args[i].split(",");
                break;
            case "--module":
            case "-m":
                ++i;
                if (i >= args.length)
                    usage("no module directory specified");
                moduleDirs = args[i].split(",");
                break;
            case "--help":
            case "-h":
                usage();
                break;
            default:
                usage("invalid arg: "+args[i]);
                System.exit(1);
            }
        }
        if (localeNames == null)
            usage("no locale specified");
        if (moduleDirs == null)
            usage("no module specified");

        // load existing translations
        Map<String, Catalog> catalogs = new HashMap<>();
        // All catalogs are read before any module is scanned, because each Module adds its
        // messages to every catalog.
        for (var lname : localeNames) {
            var catalog = new Catalog(lname);
            catalogs.put(lname, catalog);
        }
        // scan sources, update module messages files.
        Map<String, Module> modules = new HashMap<>();
        // construct module objects
        for (var mdir : moduleDirs) {
            modules.put(mdir, new Module(mdir, catalogs));
        }
        // update message files
        for (var module : modules.values()) {
            for (var catalog : catalogs.values())
                module.updateMessageFile(catalog);
        }
        // update catalog files
        for (var catalog : catalogs.values()) {
            // Catalogs are saved only after all modules have set the used flags; otherwise entries
            // used by a later module would be dropped.
            if (catalog.needUpdate()) {
                if (catalog.save())
                    needUpdate = true;
            }
        }
        // Lists each untranslated entry as file:line:message= followed by any translation, using
        // the lines recorded by save.
        if (needUpdate) {
            System.err.println("Edit the following line(s) and retry:");
            for (var catalog : catalogs.values()) {
                for (var entry : catalog.map.values()) {
                    if (entry.lineNo > 0) {
                        System.err.printf("%s:%d:%s=", catalog.fileName, entry.lineNo, entry.message);
                        if (entry.catalogTranslation != null)
                            System.err.print(entry.catalogTranslation);
                        System.err.println();
                    }
                }
            }
        }
    }

}
