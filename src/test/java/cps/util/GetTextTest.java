/*
 * Tests of the GetText catalog tool and of GetText lookup. The tool runs in a child JVM inside a
 * class-path folder: it reads a module's sources for __ calls, merges the messages into
 * catalog.<locale> files in that folder, lists new entries on stderr, and writes
 * resources/msg_<locale>.properties, which GetText then loads. The test covers lookup, falling
 * back to the message itself, keeping edits made in a catalog, and the error exits for a malformed
 * catalog line and for a missing --module.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import org.junit.jupiter.api.Test;

class GetTextTest {
    // run a main of cps.util in a child JVM, in the folder dir; returns exit code and stderr
    static String[] run(File dir, String cls, String... args) throws Exception {
        var cmd = new java.util.ArrayList<String>(java.util.List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "cps.util." + cls));
        cmd.addAll(java.util.List.of(args));
        // Stdout is discarded, and stderr is read to its end before waitFor, so the child never
        // stalls on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(p.getErrorStream().readAllBytes());
        return new String[] {String.valueOf(p.waitFor()), err};
    }

    @Test
    void catalogToolWritesMessageFilesThatGetTextReads() throws Exception {
        // the module lies in a class-path folder, so the resources it gets are found
        File root = new File(GetTextTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path module = root.toPath().resolve("gtdemo");
        Files.createDirectories(module);
        Files.writeString(module.resolve("Demo.java"), """
            class Demo {
                GetText gt = new GetText();
                String a = gt.__("Good bye");
                String b = gt.__("Hello = you");
            }
            """);
        // Old outputs are removed so the asserts see files from this run only, and the ja_JP
        // catalog is seeded with a comment and one translation.
        Files.deleteIfExists(root.toPath().resolve("catalog.en_US"));
        for (String f : new String[] {"msg", "msg_en_US", "msg_ja_JP"})   // left by an earlier run
            Files.deleteIfExists(module.resolve("resources/" + f + ".properties"));
        Files.writeString(root.toPath().resolve("catalog.ja_JP"), "# old\nGood bye=さようなら\n");

        String[] r = run(root, "GetText", "--locale", "en_US,ja_JP", "--module", "gtdemo");
        assertEquals("0", r[0], r[1]);
        // Stderr lists each new entry as file, line and text; '=' inside a key is escaped as "\="
        // in the catalog, as in a properties file.
        assertTrue(r[1].contains("catalog.ja_JP:7:Hello = you="), r[1]);
        // The existing translation is kept, and the new key is appended with an empty value.
        assertTrue(Files.readString(root.toPath().resolve("catalog.ja_JP")).endsWith("Good bye=さようなら\nHello \\= you=\n"));
        assertTrue(Files.exists(module.resolve("resources/msg_ja_JP.properties")));

        // A translated message comes back translated, a message with an empty translation comes
        // back unchanged, and GetText built without a module returns the message itself.
        assertEquals("さようなら", new GetText("gtdemo", Locale.JAPAN).__("Good bye"));
        assertEquals("Hello = you", new GetText("gtdemo", Locale.JAPAN).__("Hello = you"));
        assertEquals("Good bye", new GetText().__("Good bye"));   // cps.util has no catalog

        // A catalog line without '=' makes the tool exit with 1 and name the file and line.
        Files.writeString(root.toPath().resolve("catalog.ja_JP"), "Good bye=ok\nno separator here\n");
        r = run(root, "GetText", "--locale", "ja_JP", "--module", "gtdemo");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("catalog.ja_JP:2:invalid line:no separator here"), r[1]);

        // an edit in the catalog stays; a message without a ja_JP translation gets no English one
        Files.writeString(root.toPath().resolve("catalog.en_US"), "Good bye=Bye\nHello \\= you=Hi you\n");
        // The ja_JP translation is changed between two runs; the second value stays, and the empty
        // entry is not filled from the en_US catalog.
        for (String bye : new String[] {"さようなら", "さらば"}) {
            Files.writeString(root.toPath().resolve("catalog.ja_JP"), "Good bye=" + bye + "\nHello \\= you=\n");
            assertEquals("0", run(root, "GetText", "--locale", "en_US,ja_JP", "--module", "gtdemo")[0]);
        }
        assertTrue(Files.readString(root.toPath().resolve("catalog.ja_JP")).endsWith("Good bye=さらば\nHello \\= you=\n"));

        // Without --module the tool exits with 1.
        r = run(root, "GetText", "--locale", "ja_JP");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("no module specified"), r[1]);
    }
}
