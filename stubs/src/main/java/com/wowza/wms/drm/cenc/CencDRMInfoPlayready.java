/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.drm.cenc;

import com.wowza.wms.drm.playready.PlayReadyKeyInfo;

public class CencDRMInfoPlayready implements ICencDRMInfo2 {
    private PlayReadyKeyInfo playReadyKeyInfo;
    private byte[] psshData;

    public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
        this.playReadyKeyInfo = playReadyKeyInfo;
    }

    public PlayReadyKeyInfo getPlayReadyKeyInfo() {
        return playReadyKeyInfo;
    }

    public void setPsshData(byte[] psshData) {
        this.psshData = psshData;
    }

    public byte[] getPsshData(boolean isLive) {
        return psshData;
    }
}
