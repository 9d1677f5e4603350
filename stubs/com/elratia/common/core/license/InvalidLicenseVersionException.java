// Stand-in for com.elratia.common.core.license.InvalidLicenseVersionException (the maker's licence library, served by no registry).
package com.elratia.common.core.license;

public class InvalidLicenseVersionException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLicenseVersionException(String message) {
        super(message);
    }
}
