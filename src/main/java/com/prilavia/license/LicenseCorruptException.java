package com.prilavia.license;

/**
 * Exception thrown if the license is not valid or corrupt
 *
 */
public final class LicenseCorruptException extends LicenseException {
    private static final long serialVersionUID = 1l;

    /** Constructor */
    public LicenseCorruptException() {
        // The no-argument form is used both for a missing or bad signature and for a license file
        // that could not be read.
        super("license is corrupt");
    }

    /** Constructor */
    public LicenseCorruptException(String message) {
        super(message);
    }

    /** Constructor */
    public LicenseCorruptException(String message, Exception cause) {
        super(message, cause);
    }
}
