/*
 * Runs the command-line start end to end: the bare start must print a usage list of the actions,
 * an arguments file and both option forms must reach the actions, and each bad command line must
 * fail with an exception whose message names its cause.
 */
package onyx.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import onyx.TestTiles;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startWithoutArgumentsListsTheActions() throws Exception {
        // System.out is swapped for a buffer to catch the usage text, and put back in finally so
        // that a failing start still leaves later tests printing to the console.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.startsWith("Usage:"));
        // The names are padded to the width of the longest, the 12 letters of osm_compress, before
        // " ... ".
        assertTrue(text, text.contains("inspect_pk   ... Inspects a given PK file."));
        assertTrue(text, text.contains("osm_pk       ... Create a pk2 file"));
        assertTrue(text, text.contains("osm_concat   ... Combines 4 tiles"));
        assertTrue(text, text.contains("osm_compress ... Compresses and merges"));
    }

    @Test
    public void argumentFileDefaultDestinationAndOptionForms() throws Exception {
        File src = tmp.newFolder("tiles");
        TestTiles.tile(src, 12, 4, 6, 64, Color.BLUE, 1);
        File args = tmp.newFile("args.txt");
        // A lone argument naming a file is read as the command line, one argument per line. No
        // destination is given, so tiles_dest beside the source is expected, and -drawInfo takes
        // no value.
        Files.writeString(args.toPath(), "osm_compress\n" + src + "\n-t=2\n-q\n12=90\n-drawInfo\n");
        TestTiles.run(args.getPath());
        assertTrue(new File(tmp.getRoot(), "tiles_dest/12/4/6.png").isFile());

        // "-name=value" keeps a "=" inside the value.
        File dst = new File(tmp.getRoot(), "map.pk2");
        // -i=a=b splits at the first "=" only, while -rn takes its value from the next argument.
        TestTiles.run("osm_pk", src.getPath(), dst.getPath(), "-i=a=b", "-rn", "rel");
        String text = TestTiles.run("inspect_pk", dst.getPath());
        assertTrue(text, text.contains("InfoText=a=b"));
        assertTrue(text, text.contains("RelName=rel"));
    }

    @Test
    public void argumentErrorsNameTheirCause() throws Exception {
        String src = tmp.newFolder("src").getPath();
        assertError("No action found for name \"nothing\"", "nothing");
        assertError("Invalid number of parameters", "osm_concat");
        assertError("Unknown option '-zz'", "osm_compress", src, "-zz");
        assertError("Unknown option '-zz'", "osm_compress", src, "-drawInfo", "-zz");
        assertError("Option 't' For input string: \"x\"", "osm_compress", src, "-t", "x");
        assertError("Missing argument for option '-q'", "osm_compress", src, "-q");
        assertError("Unexpected argument 'more' after the options", "osm_compress", src, "-drawInfo", "more");
        // osm_compress takes b as its destination, so only c is left over.
        assertError("Unexpected arguments 'c'", "osm_compress", src, "b", "c");
        assertError("Folder 'no/such/folder' does not exist!", "osm_concat", "no/such/folder");
        assertError("File 'no.png' does not exist!", "osm_pk", src, "x.pk2", "-l", "no.png");
        // None of the failing runs may have created the default destination of src.
        assertFalse(new File(tmp.getRoot(), "src_dest").exists());
    }

    private static void assertError(String expected, String... args) throws Exception {
        try {
            TestTiles.run(args);
            // fail throws an AssertionError, which is an Error, so the catch below, which takes
            // only Exception, cannot swallow it.
            fail("no error for " + String.join(" ", args));
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }
}
