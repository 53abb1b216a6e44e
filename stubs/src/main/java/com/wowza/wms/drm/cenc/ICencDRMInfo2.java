/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.drm.cenc;

/**
 * One DRM system's entry in CencInfo.
 */
public interface ICencDRMInfo2 {
    byte[] getPsshData(boolean isLive);
}
