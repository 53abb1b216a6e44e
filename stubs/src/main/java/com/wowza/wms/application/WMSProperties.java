/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.application;

import java.util.Properties;

/**
 * An application's properties, as name=value strings.
 */
public class WMSProperties extends Properties {
    public String getPropertyStr(String name) {
        return getProperty(name);
    }

    public String getPropertyStr(String name, String defaultValue) {
        return getProperty(name, defaultValue);
    }

    public boolean getPropertyBoolean(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
