/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.stream;

public interface IMediaStream {
    int getSrc();

    String getName();

    int getClientId();
}
