/*
 * Unchecked base for license failures, so verification can throw it without callers declaring it;
 * the corrupt, expired and not-found exceptions extend it.
 */
package com.prilavia.license;

/**
 * Base exception for license-related issues
 *
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1l;

    /** Constructor */
    public LicenseException() {
        super();
    }

    /** Constructor */
    public LicenseException(String message) {
        super(message);
    }

    /** Constructor */
    public LicenseException(String message, Throwable cause) {
        // Takes any Throwable, which lets verification wrap key or signature errors that are not
        // license exceptions.
        super(message, cause);
    }

    /** Constructor */
    public LicenseException(Throwable cause) {
        super(cause);
    }
}
