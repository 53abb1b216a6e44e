/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.httpstreamer.model.HTTPStreamerSession;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSession {
    public HTTPStreamerSessionMPEGDash(String streamName, IApplicationInstance appInstance, String sessionId) {
        super(streamName, appInstance, sessionId);
    }
}
