// Stand-in for com.elratia.common.core.encryption.MD5 (the maker's library, served by no registry).
package com.elratia.common.core.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    private MD5() {
    }

    /**
     * The first 10 hex digits (upper case) of the MD5 digest of the UTF-8 bytes of s.
     */
    public static String shortHash(String s) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(String.format("%02X", digest[i]));
        }
        return sb.toString();
    }
}
