/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.httpstreamer.cupertinostreaming.util;

/**
 * What an HLS key handler sets for the EXT-X-KEY line and the HLS packager.
 */
public class CupertinoEncInfo {
    private int encMethod;
    private String encKeyFormat;
    private String encKeyFormatVersion;
    private String encUrl;
    private byte[] encKeyBytes;
    private byte[] encIVBytes;
    private boolean encIVBytesInChunklist;

    public void setEncMethod(int encMethod) {
        this.encMethod = encMethod;
    }

    public int getEncMethod() {
        return encMethod;
    }

    public void setEncKeyFormat(String encKeyFormat) {
        this.encKeyFormat = encKeyFormat;
    }

    public String getEncKeyFormat() {
        return encKeyFormat;
    }

    public void setEncKeyFormatVersion(String encKeyFormatVersion) {
        this.encKeyFormatVersion = encKeyFormatVersion;
    }

    public String getEncKeyFormatVersion() {
        return encKeyFormatVersion;
    }

    public void setEncUrl(String encUrl) {
        this.encUrl = encUrl;
    }

    public String getEncUrl() {
        return encUrl;
    }

    public void setEncKeyBytes(byte[] encKeyBytes) {
        this.encKeyBytes = encKeyBytes;
    }

    public byte[] getEncKeyBytes() {
        return encKeyBytes;
    }

    public void setEncIVBytes(byte[] encIVBytes) {
        this.encIVBytes = encIVBytes;
    }

    public byte[] getEncIVBytes() {
        return encIVBytes;
    }

    public void setEncIVBytesInChunklist(boolean encIVBytesInChunklist) {
        this.encIVBytesInChunklist = encIVBytesInChunklist;
    }

    public boolean isEncIVBytesInChunklist() {
        return encIVBytesInChunklist;
    }
}
