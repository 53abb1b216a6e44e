/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.httpstreamer.model;

import com.wowza.wms.application.IApplicationInstance;

/**
 * One player's HTTP session on a stream of an application instance.
 */
public class HTTPStreamerSession implements IHTTPStreamerSession {
    private final String streamName;
    private final IApplicationInstance appInstance;
    private final String sessionId;

    public HTTPStreamerSession(String streamName, IApplicationInstance appInstance, String sessionId) {
        this.streamName = streamName;
        this.appInstance = appInstance;
        this.sessionId = sessionId;
    }

    public String getStreamName() {
        return streamName;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    public String getSessionId() {
        return sessionId;
    }
}
