/*
 * Contract for getting ClearKey packaging info for a stream and writing a normal or fallback key
 * into an HLS chunk's encryption info; MileZaModule implements it.
 */
package com.mileza.wowza.clearkey;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.util.EnumSet;

public interface WowzaModule {
    void setClearKey(ContentPackagingInfo packagingInfo, CupertinoEncInfo encInfo) throws CpixClientException;
    void createErrorRandomKey(CupertinoEncInfo encInfo, String filename, String cid);
    /**
     * periodIndex receives the chunk id from the ClearKeyModule handlers.
     */
    ContentPackagingInfo getClearKeyPackagingInfo(String appName, String streamName, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long periodIndex) throws CpixClientException;
}
