package com.prilavia.license;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;

/**
 * A license: a set of properties, signed by its Key property and optionally limited by its
 * Expiration property
 *
 */
public final class License extends java.util.Properties {
    private static final long serialVersionUID = 1l;

    /**
     * Method to load the license properties from a url
     * @param url url of the license file
     * @throws IOException if the license cannot be read
     */
    public final void load(URL url) throws IOException {
        final InputStream is = url.openStream();
        try {
            load(is);
        } finally {
            // Closing in finally releases the stream even when load(is) throws on malformed input.
            is.close();
        }
    }

    /**
     * Method to tell if the license never expires
     * @return true if the license has no Expiration property
     */
    public final boolean isPerpetual() {
        // An empty Expiration value is still present, so such a license is not perpetual.
        return getProperty("Expiration") == null;
    }

    /**
     * Method to read the expiration, in the pattern that {@link LicenseExpiredException} prints
     * @return the expiration or null if the license is perpetual
     * @throws LicenseCorruptException if the expiration cannot be parsed
     */
    public final Date getExpiration() {
        final String expiration = getProperty("Expiration");
        if (expiration == null) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe, so each call builds its own; "12/31/2099
            // 23:59:59 GMT" parses, an ISO date does not.
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zzz").parse(expiration);
        } catch (ParseException e) {
            throw new LicenseCorruptException("license expiration '" + expiration + "' is not valid", e);
        }
    }

    /**
     * The text that is signed: one name=value line per property, sorted by name, each ended by a
     * newline, so it is the same on every machine
     */
    @Override
    public final synchronized String toString() {
        final StringBuilder text = new StringBuilder();
        // Properties has no fixed iteration order, so names are copied into a TreeSet; the signed
        // text must match byte for byte on every machine.
        for (String name : new TreeSet<String>(stringPropertyNames())) {
            text.append(name).append('=').append(getProperty(name)).append('\n');
        }
        return text.toString();
    }
}
