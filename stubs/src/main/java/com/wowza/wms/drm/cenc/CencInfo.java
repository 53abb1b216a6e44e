/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.drm.cenc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a CENC key handler sets for the DASH and CMAF packagers.
 */
public class CencInfo {
    private String scheme;
    private byte[] kid;
    private byte[] encKeyBytes;
    private final Map<String, ICencDRMInfo2> drms = new LinkedHashMap<>();

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    public void setKID(byte[] kid) {
        this.kid = kid;
    }

    public byte[] getKID() {
        return kid;
    }

    public void setEncKeyBytes(byte[] encKeyBytes) {
        this.encKeyBytes = encKeyBytes;
    }

    public byte[] getEncKeyBytes() {
        return encKeyBytes;
    }

    /**
     * A name added again replaces its entry.
     */
    public void addDRM(String name, ICencDRMInfo2 info) {
        drms.put(name, info);
    }

    public Map<String, ICencDRMInfo2> getDRMs() {
        return drms;
    }
}
