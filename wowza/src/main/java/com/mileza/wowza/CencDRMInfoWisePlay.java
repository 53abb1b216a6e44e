/*
 * Holds the WisePlay entry of a CENC DRM list as a plain value holder with a system id and name,
 * an optional URL and PSSH bytes set by the caller. Key generation, serialization and the
 * namespace and MPD hooks return null, empty arrays or false, so the entry only carries the PSSH
 * that the caller supplies.
 */
package com.mileza.wowza;

import com.wowza.wms.drm.cenc.ICencDRMInfo2;

public class CencDRMInfoWisePlay implements ICencDRMInfo2 {

	private String systemId = "3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c";
	private String systemName = "WisePlay";
	private String url;
	private byte[] psshData;

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String id) {
		systemId = id;
	}

	public String getSystemName() {
		return systemName;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * The isLive flag is ignored, so live and on-demand packaging get the same PSSH bytes.
	 */
	public byte[] getPsshData(boolean isLive) {
		return psshData;
	}

	public void setPsshData(byte[] psshData) {
		this.psshData = psshData;
	}

	public String getNameSpaces() {
		return null;
	}

	public String getMPEGDashCPSubElements(boolean isLive) {
		return null;
	}

	public boolean supportsKeyGeneration() {
		return false;
	}

	public byte[] generateKey(byte[] contentKey) {
		return new byte[0];
	}

	public void updateKeyInfo(byte[] audioKey, byte[] videoKey) {
		
	}

	public byte[] serialize() {
		return new byte[0];
	}

	public void deserialize(byte[] b) {
		
	}

	/**
	 * Completeness depends only on the PSSH bytes, so an entry is incomplete until setPsshData is
	 * called with a non-null array.
	 */
	public boolean isComplete() {
		return psshData != null;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
