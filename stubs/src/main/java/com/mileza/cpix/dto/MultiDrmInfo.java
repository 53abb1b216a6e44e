/* Replacement of the CPIX client library (outside code that can't be had here): only the members the modules call. */
package com.mileza.cpix.dto;

import java.util.Map;

/**
 * One content key: its id as a GUID string, key and IV in Base64, and for each DRM system the
 * KMS answered for, its PSSH payload in Base64 or its HLS key URI.
 */
public class MultiDrmInfo {
    private final String keyId;
    private final String key;
    private final String iv;
    private final Map<DrmType, String> drmData;

    public MultiDrmInfo(String keyId, String key, String iv, Map<DrmType, String> drmData) {
        this.keyId = keyId;
        this.key = key;
        this.iv = iv;
        this.drmData = drmData;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    public String getWidevinePsshPayload() {
        return drmData.get(DrmType.WIDEVINE);
    }

    public String getPlayreadyPsshPayload() {
        return drmData.get(DrmType.PLAYREADY);
    }

    public String getWiseplayPsshPayload() {
        return drmData.get(DrmType.WISEPLAY);
    }

    public String getFairplayHlsKeyUri() {
        return drmData.get(DrmType.FAIRPLAY);
    }

    public String getAes128KeyUri() {
        return drmData.get(DrmType.AES128);
    }

    public String getSampleAesKeyUri() {
        return drmData.get(DrmType.SAMPLEAES);
    }

    public String getNcghlsAes128KeyUri() {
        return drmData.get(DrmType.NCGHLS_AES128);
    }

    public String getNcghlsSampleAesKeyUri() {
        return drmData.get(DrmType.NCGHLS_SAMPLEAES);
    }
}
