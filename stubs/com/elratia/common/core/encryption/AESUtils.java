// Stand-in for com.elratia.common.core.encryption.AESUtils (the maker's licence-key library, served by no registry).
// Licence stand-in: it never decodes the hidden key it is given; the EncryptUtil it hands back refuses every key.
package com.elratia.common.core.encryption;

public final class AESUtils {

    private AESUtils() {
    }

    public static EncryptUtil init(String key) {
        return new EncryptUtil();
    }
}
