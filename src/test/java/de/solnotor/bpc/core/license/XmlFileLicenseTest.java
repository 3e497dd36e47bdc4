/*
 * Checks how XmlFileLicense reads a licence file: keys, maps and lists inside the bpc element, in
 * compact and indented layouts, compared by equality. Each call to read writes the XML under a
 * fresh subfolder of the JUnit temporary folder using the standard file name, then constructs the
 * licence from that file. The test also checks which file names are recognised and that a missing
 * file raises IOException.
 */
package de.solnotor.bpc.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads hand-written licence files of a temporary folder (never where the program looks); all of
 * them have expired.
 */
class XmlFileLicenseTest {

    /**
     * One key, one nested map entry and one list of two empty elements; variants are derived by
     * replacing a single piece of this text.
     */
    private static final String ENTRIES = "<licenseKeys><customer>ACME</customer><expirationDate>2000-01-31</expirationDate></licenseKeys>"
            + "<licenseMaps><limits><users>5</users></limits></licenseMaps>"
            + "<licenseLists><modules><logservice/><flow/></modules></licenseLists>";

    /**
     * JUnit injects a new temporary directory for each test and removes it afterwards.
     */
    @TempDir
    Path folder;

    @Test
    void readsKeysMapsAndListsBelowBpcWhateverTheLayout() throws Exception {
        XmlFileLicense compact = read("a", "<license><bpc>" + ENTRIES + "</bpc></license>");
        // Adds an XML declaration, an element outside bpc with its own customer key, and line
        // breaks with indentation between every pair of tags, so equality with the compact form
        // shows that whitespace and elements outside bpc are ignored.
        XmlFileLicense laidOut = read("b", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<license>\n  <other><customer>X</customer></other>\n  <bpc>\n    "
                + ENTRIES.replace("><", ">\n      <") + "\n  </bpc>\n</license>\n");
        // The name reported is the standard file name, not the subfolder.
        assertEquals(XmlFileLicense.LICENSE_FILE_NAME, compact.getName());
        assertEquals(compact, laidOut);
        assertFalse(compact.isValid(), "expired on 2000-01-31");

        // Each part of the format is read: a key, a map entry and a list entry tell licences apart.
        assertNotEquals(compact, read("c", "<license><bpc>" + ENTRIES.replace("ACME", "Other") + "</bpc></license>"));
        // Only the map value changes from 5 to 6.
        assertNotEquals(compact, read("d", "<license><bpc>" + ENTRIES.replace("<users>5", "<users>6") + "</bpc></license>"));
        // Only one list entry is swapped for another.
        assertNotEquals(compact, read("e", "<license><bpc>" + ENTRIES.replace("<flow/>", "<replication/>") + "</bpc></license>"));

        assertTrue(XmlFileLicense.isWellKnownLicenseFilename(XmlFileLicense.ALTERNATIVE_LICENSE_FILE_NAME));
        // A plain name outside the recognised ones is refused.
        assertFalse(XmlFileLicense.isWellKnownLicenseFilename("license.xml"));
        // The file sits in a folder that does not exist, so construction throws instead of
        // returning an invalid licence.
        assertThrows(IOException.class, () -> new XmlFileLicense(folder.resolve("missing").resolve(XmlFileLicense.LICENSE_FILE_NAME).toFile()));
    }

    /**
     * Every file has the same name, so each call needs its own subfolder; reusing one would
     * overwrite the earlier file.
     */
    private XmlFileLicense read(String subFolder, String xml) throws IOException {
        // createDirectories also succeeds if the folder already exists.
        File file = Files.createDirectories(folder.resolve(subFolder)).resolve(XmlFileLicense.LICENSE_FILE_NAME).toFile();
        Files.writeString(file.toPath(), xml);
        return new XmlFileLicense(file);
    }
}
