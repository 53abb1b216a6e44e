/* Replacement of the CPIX client library (outside code that can't be had here): only the members the modules call. */
package com.mileza.cpix.dto;

public enum DrmType {
    WIDEVINE, PLAYREADY, WISEPLAY, FAIRPLAY, AES128, SAMPLEAES, NCGHLS_AES128, NCGHLS_SAMPLEAES
}
