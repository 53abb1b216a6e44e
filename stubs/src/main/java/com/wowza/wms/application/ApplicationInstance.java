/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

/**
 * The application instance "_definst_" of one application on a vhost whose home is homePath.
 */
public class ApplicationInstance implements IApplicationInstance {
    private final String applicationName;
    private final String homePath;
    private final WMSProperties properties;

    public ApplicationInstance(String applicationName, String homePath, WMSProperties properties) {
        this.applicationName = applicationName;
        this.homePath = homePath;
        this.properties = properties;
    }

    public IApplication getApplication() {
        return () -> applicationName;
    }

    public String getName() {
        return "_definst_";
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public IVHost getVHost() {
        return () -> homePath;
    }
}
