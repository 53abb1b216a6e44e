/*
 * Contract for per-chunk key work: resolve packaging key info for a stream, copy it into HLS
 * encryption settings, or fill those settings with a fallback key when resolution fails.
 */
package com.mileza.wowza.ncg;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.util.EnumSet;

public interface WowzaModule
{
	/**
	 * periodIndex is the CPIX period index, used for key rotation.
	 */
	public ContentPackagingInfo getNcgPackagingKeyInfo(String appName, String streamName, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> tracks, long periodIndex) throws CpixClientException;

	/**
	 * MileZaModule throws when the info holds no key entries.
	 */
	public void setNcgHls(ContentPackagingInfo contentPackagingInfo, CupertinoEncInfo encInfo) throws CpixClientException;

	/**
	 * Receives no key info; filename and cid go into the key URI.
	 */
	public void createErrorRandomKey(CupertinoEncInfo encInfo, String filename, String cid);
}
