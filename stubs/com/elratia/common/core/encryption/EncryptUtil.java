// Stand-in for com.elratia.common.core.encryption.EncryptUtil (the maker's licence-key decoder, served by no registry).
// Licence stand-in: there is no decoder in this build, so every licence key is refused.
package com.elratia.common.core.encryption;

import java.security.GeneralSecurityException;

public class EncryptUtil {

    public String decrypt(String encrypted) throws GeneralSecurityException {
        throw new GeneralSecurityException("Licence keys cannot be decoded in this build");
    }
}
