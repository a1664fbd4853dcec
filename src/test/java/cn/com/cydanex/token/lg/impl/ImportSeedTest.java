/*
 * Tests ImportSeed, which reads a seeds XML file through a driver chosen by type in
 * /import.properties. A driver defined here records what it is given, and a second test checks
 * that the "lg" driver refuses import and that an unknown type is rejected.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.LgToken;
import cn.com.cydanex.token.lg.LgTokenException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

public class ImportSeedTest {
    /** An import-capable token driver: the library caller's plug-in, named by its conf. */
    public static class ImportDriver extends LgTokenDriverMImpl {
        /**
         * The list is static and never cleared, so entries from every test and instance
         * accumulate; the assert therefore uses containsAll rather than equality.
         */
        static final List<String> seen = new ArrayList<String>();

        public ImportDriver(Properties p) {
            super(p);
            // Records the iseed_mk property, which the test expects to hold the contents of
            // mk.key, "master".
            seen.add("mk=" + p.get("iseed_mk"));
        }

        @Override
        public LgToken retrieveToken(String deviceId, String seed, String initCode, String activationCode, String extra) {
            // Records the device id and seed, then answers with the token that getToken(null,
            // null) builds.
            seen.add(deviceId + ":" + seed);
            return getToken(null, null);
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    String seedFile() throws Exception {
        String secret = "<Secret SecretId=\"%s\"><Data Name=\"SECRET\"><Value>%s</Value><Value>%s</Value></Data>"
                + "<Data Name=\"DATE\"><Value>1700049600</Value><Value>1763121600</Value></Data></Secret>\n";
        // Two Secret entries, T001 and T002, each carry two SECRET values, and the asserts expect
        // the driver to receive them joined, as "abcd" and "efgh".
        String xml = "<Seeds>\n<XmlInformation><StartID>1</StartID><TotalCount>2</TotalCount></XmlInformation>\n"
                + String.format(secret, "T001", "ab", "cd") + String.format(secret, "T002", "ef", "gh") + "</Seeds>\n";
        Files.write(new File(dir.getRoot(), "seeds.xml").toPath(), xml.getBytes());
        Files.write(new File(dir.getRoot(), "mk.key").toPath(), "master".getBytes());
        Files.write(new File(dir.getRoot(), "iv.key").toPath(), new byte[16]);
        // The key files sit beside the seed file, and open receives their names joined by "$" as
        // its key argument.
        return dir.getRoot().getPath() + "/seeds.xml";
    }

    @Test
    public void seedsAreReadThroughTheDriverTheConfNames() throws Exception {
        ImportSeed importSeed = new ImportSeed("/import.properties");
        assertEquals(0, importSeed.open(seedFile(), "plug", "mk.key$iv.key"));
        assertEquals(2, importSeed.getSeedNum());
        String[] first = importSeed.getNextSeed();
        // Each String[] from getNextSeed carries the SecretId at index 1.
        assertEquals("T001", first[1]);
        assertEquals(220, first[2].length());
        assertEquals("2023-11-15", first[4]);
        assertEquals("2025-11-14", first[5]);
        assertEquals("T002", importSeed.getNextSeed()[1]);
        try {
            // Reading a third seed when only two exist throws a RuntimeException that reports the
            // total and the count already read.
            importSeed.getNextSeed();
            fail();
        } catch (RuntimeException e) {
            assertEquals("the seeds total :2, has got 2", e.getMessage());
        }
        assertTrue(ImportDriver.seen.toString(), ImportDriver.seen.containsAll(List.of("mk=master", "T001:abcd", "T002:efgh")));
        importSeed.close();
    }

    @Test
    public void theMDriverRefusesImportAndAnUnknownTypeIsRefused() throws Exception {
        ImportSeed importSeed = new ImportSeed("/import.properties");
        try {
            importSeed.open(seedFile(), "lg", null);
            fail();
        } catch (RuntimeException e) {
            // The driver's refusal arrives as the cause of the RuntimeException that open throws.
            assertEquals("This method does not support!", e.getCause().getMessage());
        }
        try {
            importSeed.open(seedFile(), "none", null);
            fail();
        } catch (LgTokenException e) {
            // An unknown type fails with an LgTokenException naming the type.
            assertEquals("Not support import seed driver.type=none", e.getMessage());
        }
    }
}
