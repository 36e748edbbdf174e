package com.prilavia.license;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility for performing verification of a {@link License}
 *
 */
public final class LicenseVerifier {

    /**
     * Set with -Dnv.license.debug=true; read once at class load, so changing it later has no
     * effect.
     */
    private static final boolean debug = Boolean.getBoolean("nv.license.debug");
    private static final String debugPrefix = "nv.license.verifier: ";

    /**
     * Method to read the public key
     * @return the RSA public key used to verify license signatures
     * @throws Exception if the key cannot be read or constructed
     */
    private static final PublicKey readKey() throws Exception {
        // The key resource must hold two serialized BigIntegers, modulus first and then exponent;
        // the read order below depends on this.
        final ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(LicenseVerifier.class.getResource("/license.verifier.key").openStream()));
        try {
            final BigInteger m = (BigInteger) oin.readObject();
            final BigInteger e = (BigInteger) oin.readObject();
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
            KeyFactory fact = KeyFactory.getInstance("RSA");
            return fact.generatePublic(keySpec);
        } finally {
            oin.close();
        }
    }

    /**
     * Helper method that verifies url and url content is readable
     * @param url url to verify
     * @return verified url or null if not verified
     */
    private static final URL verifyUrlIsReadable(URL url) {
        // Opening and closing the stream proves the content can be reached without reading it.
        InputStream is = null;
        try {
            is = url.openStream();
        } catch (Throwable thrown) {
            debug("...could not open '" + url + "'");
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable thrown) {
                }
            }
        }
        // Reaching here means openStream succeeded, so is is non-null and the url is returned.
        return is != null ? url : null;
    }

    /**
     * Helper method that verifies file and returns the file as a URL if verified or null if not
     * 
     * @param file file to verify
     * @return url of file or null if not verified
     */
    private static final URL verifyFileAsUrl(File file) {
        // Any failure here, including a security exception, yields null so resolution falls
        // through to the next location.
        try {
            if (!file.exists()) {
                if (debug) {
                    debug("...'" + file + "' does not exist");
                }
                return null;
            } else if (!file.isFile()) {
                if (debug) {
                    debug("...'" + file + "' not a file");
                }
                return null;
            } else if (!file.canRead()) {
                if (debug) {
                    debug("...'" + file + "' not readable");
                }
                return null;
            }

            return verifyUrlIsReadable(file.toURI().toURL());
        } catch (Throwable throwable) {
            if (debug) {
                System.err.println("... error handling '" + file + "':");
                throwable.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Helper method for resolving the specified license filename as a URL of it's fully qualified path if it's
     * found under the user's home folder
     * @param name name of file to resolve
     * @return URL of fully qualified path if found
     */
    private static final URL resolveLicenseFileFromUserHome(String name) {
        if (debug) {
            debug("checking for license in user home variable");
        }
        String location = System.getProperties().getProperty("user.home");
        if (location != null) {
            // The property value is treated as a folder; name is appended with the platform
            // separator.
            return verifyFileAsUrl(new File(location + File.separator + name));
        } else if (debug) {
            debug("...user.home not set");
        }
        return null;
    }

    /**
     * Helper method for resolving the specified license filename as a URL of it's fully qualified path if it can
     * be reached given the specified environment variable
     * @param name name of file to resolve
     * @param varname name of environment variable specifying the path at which the file is located
     * @return URL of fully qualified path if found
     */
    private static final URL resolveLicenseFileFromEnvironmentVariable(String name, String varname) {
        if (debug) {
            debug("checking for license environment variable '" + varname + "'");
        }
        String location = System.getenv(varname);
        if (location != null) {
            // An unreadable or missing file yields null, and the search moves on to the next
            // source rather than failing.
            return verifyFileAsUrl(new File(location + File.separator + name));
        } else if (debug) {
            debug("...not specified");
        }
        return null;
    }

    /**
     * Helper method for resolving the specified license filename as a URL of it's fully qualified path if it can
     * be reached given the specified system property
     * @param name name of file to resolve
     * @param propname name of system property specifying the path at which the file is located
     * @return URL of fully qualified path if found
     */
    private static final URL resolveLicenseFileFromSystemProperty(String name, String propname) {
        if (debug) {
            debug("checking for license system property '" + propname + "'");
        }
        String location = System.getProperty(propname);
        if (location != null) {
            return verifyFileAsUrl(new File(location + File.separator + name));
        } else if (debug) {
            debug("...not specified");
        }
        return null;
    }

    /**
     * Method for resolving the specified license via the classpath
     * @param path path to file to resolve
     * @return resolved file as a URL
     */
    private static final URL resolveLicenseFromClasspath(String path) {
        if (debug) {
            debug("checking for license in classpath '" + path + "'");
        }
        // Resolved relative to this class's loader; the path must start with a slash to search
        // from the classpath root.
        URL url = LicenseVerifier.class.getResource(path);
        if (url != null) {
            return verifyUrlIsReadable(url);
        } else if (debug) {
            debug("... not found");
        }
        return null;
    }

    /**
     * Helper method for resolving the specified license filename.
     * <p>
     * Resolution precedence is as follows:
     * </p>
     * <ol>
     * <li>environment variable NVLICLOCATION (folder) + specified filename</li>
     * <li>environment variable nv.lic.location (folder) + specified filename</li>
     * <li>environment variable nv_lic_location (folder) + specified filename</li>
     * <li>system property NVLICLOCATION (folder) + specified filename</li>
     * <li>system property nv.lic.location (folder) + specified filename</li>
     * <li>system property nv_lic_location (folder) + specified filename</li>
     * <li>java user home + specified filename</li>
     * <li>specifed filename via classpath</li>
     * <li>specified filename via classpath under /META-INF/nv-bundled-license/</li>
     * </ol>
     * <p>
     * If no license is located it returns null
     * </p>
     * 
     * @param name name of file for which to resolve licence
     * @return fully qualified path of resolved license file or null if not resolved
     */
    private static final URL resolveLicenseFile(String name) {
        // check environment variables first
        URL url = resolveLicenseFileFromEnvironmentVariable(name, "NVLICLOCATION");
        // Each source is tried in fixed order and the first readable hit wins, so an environment
        // variable overrides a system property, which overrides user home and then the classpath.
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        url = resolveLicenseFileFromEnvironmentVariable(name, "nv.lic.location");
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        url = resolveLicenseFileFromEnvironmentVariable(name, "nv_lic_location");
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        // check system properties second
        url = resolveLicenseFileFromSystemProperty(name, "NVLICLOCATION");
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        url = resolveLicenseFileFromSystemProperty(name, "nv.lic.location");
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        url = resolveLicenseFileFromSystemProperty(name, "nv_lic_location");
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        // check user home
        url = resolveLicenseFileFromUserHome(name);
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        // check classpath
        url = resolveLicenseFromClasspath("/" + name);
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        // The bundled copy is checked last so any externally supplied license takes precedence.
        url = resolveLicenseFromClasspath("/META-INF/nv-bundled-license/" + name);
        if (url != null) {
            if (debug) {
                debug("... license found");
            }
            return url;
        }
        return null;
    }

    /**
     * Verifies that a {@link License} instance is valid.
     * @param license The license instance to verifyt
     * @throws LicenseCorruptException a {@link LicenseCorruptException} if license is corrupt
     */
    public static final void verify(License license) {
        final String signatureStr = license.getProperty("Key");
        // A license with no Key cannot be checked at all and counts as corrupt.
        if (signatureStr == null) {
            throw new LicenseCorruptException();
        }
        try {
            final byte[] signature = Base64.decodeBase64(signatureStr.getBytes());
            license.remove("Key");
            try {
                Signature instance = Signature.getInstance("SHA1withRSA");
                instance.initVerify(readKey());
                // The signed text is the license rendered without its Key property, so Key is
                // removed before hashing; any change to how License renders itself breaks every
                // existing signature.
                instance.update(license.toString().getBytes("UTF-8"));
                if (!instance.verify(signature)) {
                    throw new LicenseCorruptException();
                }
                // The expiry check runs only after the signature passes, so a tampered expiration
                // reports as corrupt rather than expired.
                if (!license.isPerpetual() && System.currentTimeMillis() > license.getExpiration().getTime()) {
                    throw new LicenseExpiredException(license.getExpiration());
                }
            } finally {
                // Restores Key even when verification throws, so the caller's license is left as
                // it was passed in.
                license.setProperty("Key", signatureStr); // reset after verification
            }
        } catch (Throwable e) {
            // License failures pass through unchanged so callers can still tell corrupt from
            // expired; anything else is wrapped so only LicenseException escapes.
            if (e instanceof LicenseException) {
                throw (LicenseException) e;
            }
            throw new LicenseException(e);
        }
    }

    /**
     * Method that locates, loads and verifies a license given it's filename
     * @param name name of the license file to load
     * @return {@link License} instance
     * @throw Exception if no license is located or it's not verified
     */
    public static final License locateAndVerify(String name) {
        // A null name falls back to the default file name xplatform.lic.
        final URL url = resolveLicenseFile(name != null ? name : "xplatform.lic");
        if (url != null) {
            try {
                if (debug) {
                    debug("loading license from '" + url + "'");
                }
                final License license = new License();
                license.load(url);
                if (debug) {
                    debug("loaded license:\n====\n" + license + "\n=====");
                }
                verify(license);
                return license;
            } catch (IOException e) {
                // A read failure is reported as corruption, with the I/O error kept as the cause.
                LicenseCorruptException lce = new LicenseCorruptException();
                lce.initCause(e);
                throw lce;
            }
        }
        // Reached only when no location yielded a readable file.
        throw new LicenseNotFoundException();
    }

    /**
     * Method that locates, loads and verifies a license with the default file name
     * @return {@link License} instance
     * @throw Exception if no license is located or it's not verified
     */
    public static final License locateAndVerify() {
        return locateAndVerify(null);
    }

    /**
     * Debug output always goes to standard error with a fixed prefix.
     */
    private static final void debug(String message) {
        System.err.println(debugPrefix + message);
    }
}
