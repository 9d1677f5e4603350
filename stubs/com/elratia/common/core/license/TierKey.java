// Stand-in for com.elratia.common.core.license.TierKey (the maker's licence key, served by no registry).
// Licence stand-in: setEncryptedKey hands the key to the EncryptUtil stand-in, which refuses it, so no TierKey
// ever holds a decoded key and every getter keeps its empty value.
package com.elratia.common.core.license;

import com.elratia.common.core.encryption.EncryptUtil;

public class TierKey {

    public void setEncryptedKey(String encryptedKey, EncryptUtil decoder) throws Exception {
        decoder.decrypt(encryptedKey);
        throw new InvalidLicenseVersionException("Licence key refused");
    }

    public int getLicenseKeyVersion() {
        return 0;
    }

    public String getProductCode() {
        return "";
    }

    public long getExpirationDate() {
        return 0L;
    }

    public int getKeyType() {
        return 0;
    }

    public String getHardwareCode() {
        return "";
    }

    public byte getFlags() {
        return 0;
    }

    public int getPoints(AgentLicenseTier tier) {
        return 0;
    }

    public int getPoints(int tier) {
        return 0;
    }
}
