/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.util;

public class Base64 {
    public static byte[] decode(String value) {
        return java.util.Base64.getDecoder().decode(value);
    }

    public static String encodeBytes(byte[] value) {
        return java.util.Base64.getEncoder().encodeToString(value);
    }
}
