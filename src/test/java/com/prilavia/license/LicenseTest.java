/*
 * Checks two License behaviours: the text it signs after loading from a URL, and how it reports an
 * Expiration value that does not match its pattern.
 */
package com.prilavia.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The signed text of a license and the parsing of its expiration
 *
 */
public class LicenseTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadedLicenseRendersSortedSignedText() throws IOException {
        final File file = folder.newFile("test.lic");
        // Properties.load drops the comment line, and Product is written before Licensee, so the
        // expected text shows that toString sorts by name.
        Files.write(file.toPath(), "# comment\nProduct=xplatform\nLicensee=Example Ltd\n".getBytes("UTF-8"));
        final License license = new License();
        license.load(file.toURI().toURL());
        assertEquals("Licensee=Example Ltd\nProduct=xplatform\n", license.toString());
    }

    @Test(expected = LicenseCorruptException.class)
    public void unparseableExpirationIsCorrupt() {
        final License license = new License();
        // A date-only value fails the MM/dd/yyyy HH:mm:ss zzz pattern, so getExpiration throws
        // LicenseCorruptException.
        license.setProperty("Expiration", "2099-12-31");
        license.getExpiration();
    }
}
