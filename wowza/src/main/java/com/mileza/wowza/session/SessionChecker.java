/*
 * Tracks session ids with their ContentPackagingInfo, in one map for HLS and another for DASH.
 * setSessionData stores an entry under a type, isValid and getSessionData look it up, and
 * removeSession drops an id from both maps. getInstance hands out one lazily created shared
 * instance, but the constructor is public too, so other instances can exist, each with its own
 * logger.
 */
package com.mileza.wowza.session;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.wowza.wms.logging.WMSLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps HLS and DASH sessions in two static synchronized maps shared by every instance and
 * thread, so a session set through one instance is visible through any other.
 */
public class SessionChecker {
    public static Map<String, ContentPackagingInfo> dashHashMap = Collections.synchronizedMap(new HashMap<String, ContentPackagingInfo>());
    public static Map<String, ContentPackagingInfo> hlsHashMap = Collections.synchronizedMap(new HashMap<String, ContentPackagingInfo>());
    public static SessionChecker instance = null;

    public static final String HLS = "HLS";
    public static final String DASH = "DASH";

    public WMSLogger logger = null;

    /**
     * The logger passed by the first caller is kept; logger arguments on later calls are ignored.
     */
    public static synchronized SessionChecker getInstance(WMSLogger logger){
        if (instance == null) {
            instance = new SessionChecker(logger);
        }
        return instance;
    }

    public SessionChecker(WMSLogger logger) {
        this.logger = logger;
    }

   /**
    * Any type other than "HLS", including null or an unknown string, is checked against the DASH
    * map.
    */
   public boolean isValid(String sessionId, String type){
       if(HLS.equals(type)){
           return hlsHashMap.containsKey(sessionId);
       }
       return dashHashMap.containsKey(sessionId);
    }

    /**
     * Unlike the lookups, a type that is neither "HLS" nor "DASH" stores nothing and logs nothing.
     */
    public void setSessionData(String sessionId, ContentPackagingInfo value, String type){
        if(HLS.equals(type)) {
           hlsHashMap.put(sessionId, value);
           logger.info("Session added. total hls count : " + hlsHashMap.size());
        }

        if(DASH.equals(type)) {
            dashHashMap.put(sessionId, value);
            logger.info("Session added. total dash count : " + dashHashMap.size());
        }
    }

    public ContentPackagingInfo getSessionData(String sessionId, String type){
        if(HLS.equals(type)) {
            return hlsHashMap.get(sessionId);
        }
        return dashHashMap.get(sessionId);
    }

    /**
     * No type is given, so the id is removed from both maps; both counts are logged even when the
     * id was absent.
     */
    public void removeSession(String sessionId){
       dashHashMap.remove(sessionId);
       hlsHashMap.remove(sessionId);
       logger.info("Session removed. total dash count : " + dashHashMap.size());
       logger.info("Session removed. total hls count : " + hlsHashMap.size());
    }
}
