/* Replacement of the CPIX client library (outside code that can't be had here): only the members the modules call. */
package com.mileza.cpix;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;

import java.util.EnumSet;

public interface CpixClient {
    /**
     * Asks the KMS for the content key of contentId, with each requested DRM system's data; a
     * periodIndex of 0 asks for the content's one fixed key.
     */
    ContentPackagingInfo GetContentKeyInfoFromMileZaKMS(String contentId, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long periodIndex) throws CpixClientException;
}
