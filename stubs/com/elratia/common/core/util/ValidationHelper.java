// Stand-in for com.elratia.common.core.util.ValidationHelper (the maker's library, served by no registry).
package com.elratia.common.core.util;

public final class ValidationHelper {

    private ValidationHelper() {
    }

    public static void checkForNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
