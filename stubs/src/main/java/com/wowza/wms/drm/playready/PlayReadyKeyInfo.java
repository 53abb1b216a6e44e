/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.drm.playready;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo {
    private String licenseURL;
    private byte[] keyId;
    private byte[] contentKey;
    private byte[] checksum;

    public void setLicenseURL(String licenseURL) {
        this.licenseURL = licenseURL;
    }

    public String getLicenseURL() {
        return licenseURL;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setContentKey(byte[] contentKey) {
        this.contentKey = contentKey;
    }

    /**
     * The checksum is the first 8 bytes of the key id encrypted with the content key under AES-ECB.
     */
    public void generateChecksum() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
            checksum = Arrays.copyOf(cipher.doFinal(keyId), 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PlayReady checksum: " + e.getMessage(), e);
        }
    }

    public byte[] getChecksum() {
        return checksum;
    }
}
