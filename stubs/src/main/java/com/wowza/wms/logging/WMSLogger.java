/* Stand-in for the media server's API (a host program that can't be had here): only the members the modules and the example host use. */
package com.wowza.wms.logging;

/**
 * Writes the level and the message to the console.
 */
public class WMSLogger {
    public void info(String message) {
        System.out.println("INFO " + message);
    }

    public void debug(String message) {
        System.out.println("DEBUG " + message);
    }

    public void error(String message) {
        System.out.println("ERROR " + message);
    }

    public void error(String message, Throwable throwable) {
        System.out.println("ERROR " + message + " (" + throwable + ")");
    }
}
