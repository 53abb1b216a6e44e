package com.mileza.wowza.ncg;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.util.EnumSet;

/**
 * Supplies HLS key data: resolves packaging info, applies it to encInfo, or sets a fallback key.
 */
public interface WowzaModule
{
	/**
	 * keyId is used as the CPIX period index for key rotation.
	 */
	public ContentPackagingInfo getNcgPackagingKeyInfo(String appName, String streamName, EnumSet<DrmType> drmType, EncryptionScheme encryptionScheme, EnumSet<TrackType> tracks, long keyId) throws CpixClientException;

	public void setNcgHls(ContentPackagingInfo contentPackagingInfo, CupertinoEncInfo encInfo) throws CpixClientException;

	public void createErrorRandomKey(CupertinoEncInfo encInfo, String filename, String cid);
}
