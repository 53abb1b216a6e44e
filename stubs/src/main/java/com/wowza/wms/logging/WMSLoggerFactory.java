/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.logging;

public class WMSLoggerFactory {
    private static final WMSLogger LOGGER = new WMSLogger();

    /**
     * Every class, and null, gets the one console logger.
     */
    public static WMSLogger getLogger(Class<?> forClass) {
        return LOGGER;
    }
}
