/* Replacement of the CPIX client library (outside code that can't be had here): only the members the modules call. */
package com.mileza.cpix.dto;

import java.util.List;

/**
 * The keys a CPIX response holds, one entry a content key.
 */
public class ContentPackagingInfo {
    private final List<MultiDrmInfo> multiDrmInfos;

    public ContentPackagingInfo(List<MultiDrmInfo> multiDrmInfos) {
        this.multiDrmInfos = multiDrmInfos;
    }

    public List<MultiDrmInfo> getMultiDrmInfos() {
        return multiDrmInfos;
    }
}
