/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

public interface IApplicationInstance {
    IApplication getApplication();

    String getName();

    WMSProperties getProperties();

    IVHost getVHost();
}
