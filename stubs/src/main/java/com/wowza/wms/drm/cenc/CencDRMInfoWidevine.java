/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.drm.cenc;

public class CencDRMInfoWidevine implements ICencDRMInfo2 {
    private byte[] psshData;

    public void setPsshData(byte[] psshData) {
        this.psshData = psshData;
    }

    public byte[] getPsshData(boolean isLive) {
        return psshData;
    }
}
