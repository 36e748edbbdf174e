/*
 * Reports a license whose expiration time has passed, with that time in the message.
 */
package com.prilavia.license;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Exception thrown when license has expired
 *
 */
public final class LicenseExpiredException extends LicenseException {
    private static final long serialVersionUID = 1l;

    /** Constructor */
    public LicenseExpiredException(Date expiration) {
        // Formats in the JVM default time zone and locale: month first, 24-hour clock, zone name
        // appended.
        super("license has expired on '" + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss zzz").format(expiration) + "'");
    }
}
