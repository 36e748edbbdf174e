package com.prilavia.license;

/**
 * Exception thrown when license cannot be resolved
 *
 */
public final class LicenseNotFoundException extends LicenseException {
    private static final long serialVersionUID = 1l;

    /** Constructor */
    public LicenseNotFoundException() {
        // Thrown only after every location in the search order has come up empty.
        super("license not found");
    }
}
