/*
 * Declares the key operations that DrmModule's stream handlers call. They fetch packaging key info
 * for a stream and chunk, then apply it to DASH/CMAF CencInfo or HLS CupertinoEncInfo. The
 * random-key methods fill keys when fetching fails. The fetch and apply methods declare
 * CpixClientException, while the two random-key methods declare none, so DrmModule calls them from
 * its catch blocks without further handling.
 */
package com.mileza.wowza;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.util.EnumSet;

public interface WowzaModule {
    ContentPackagingInfo getDrmPackagingKeyInfo(String applicationName, String streamName, String protocol, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long index) throws CpixClientException;
    void setWidevineAndPlayReady(ContentPackagingInfo keyInfo, CencInfo cencInfo) throws CpixClientException;
    void setFairPlay(ContentPackagingInfo keyInfo, CupertinoEncInfo encInfo) throws CpixClientException;
    void setWisePlay(ContentPackagingInfo keyInfo, CencInfo cencInfo) throws CpixClientException;
    void createWidevineAndPlayReadyRandomKey(CencInfo cencInfo);
    void createFairPlayRandomKey(CupertinoEncInfo encInfo);
}
