package com.mileza.wowza.util;

import java.util.HexFormat;

public class StringUtil {

    /**
     * A GUID such as "8-4-4-4-12" hex digits to its 16 bytes, in the order written.
     */
    public static byte[] guidStringToByteArray(String guid) {
        // The length is not checked: any even count of hex digits gives half that many bytes. Odd
        // length or a non-hex character throws IllegalArgumentException.
        return HexFormat.of().parseHex(guid.replace("-", ""));
    }
}
