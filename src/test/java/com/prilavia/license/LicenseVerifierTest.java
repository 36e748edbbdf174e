/*
 * Calls LicenseVerifier.locateAndVerify and verify the way an embedding program would, with
 * user.home swapped for an empty temporary folder before each test and put back after. Each test
 * expects a refusal: not found when no location holds the named file, and corrupt when a license
 * lacks a Key or its signature does not match.
 */
package com.prilavia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Locates and verifies licenses as an embedding program does; no license here can pass the
 * stand-in key, so each case ends in a refusal
 *
 */
public class LicenseVerifierTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private String userHome;

    @Before
    public void emptyUserHome() throws IOException {
        // The previous user.home is saved so restore can put it back; otherwise later tests in the
        // same JVM would keep the temporary folder.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", folder.newFolder("home").getPath());
    }

    @After
    public void restore() {
        System.setProperty("user.home", userHome);
        // Cleared because one test sets it, and system properties outlive the test that set them.
        System.clearProperty("nv_lic_location");
    }

    @Test(expected = LicenseNotFoundException.class)
    public void noLicenseAnywhereIsNotFound() {
        LicenseVerifier.locateAndVerify("missing.lic");
    }

    @Test(expected = LicenseCorruptException.class)
    public void licenseWithoutKeyFromSystemPropertyIsCorrupt() throws IOException {
        final File location = folder.newFolder("location");
        Files.write(new File(location, "keyless.lic").toPath(), "Product=xplatform\n".getBytes("UTF-8"));
        // The folder is supplied through the nv_lic_location system property, and the file has no
        // Key property.
        System.setProperty("nv_lic_location", location.getPath());
        LicenseVerifier.locateAndVerify("keyless.lic");
    }

    @Test(expected = LicenseCorruptException.class)
    public void bundledDefaultLicenseWithForeignSignatureIsCorrupt() {
        // With no argument, the bundled default license is looked up; its signature does not
        // match, so it is refused.
        LicenseVerifier.locateAndVerify();
    }

    @Test
    public void refusedLicenseKeepsItsKey() throws IOException {
        final License license = new License();
        license.load(getClass().getResource("/META-INF/nv-bundled-license/xplatform.lic"));
        // The Key is read before verify so the assertion can show that a failed verification
        // leaves the property unchanged.
        final String key = license.getProperty("Key");
        try {
            LicenseVerifier.verify(license);
            fail("license verified");
        } catch (LicenseCorruptException expected) {
            assertEquals(key, license.getProperty("Key"));
        }
    }
}
