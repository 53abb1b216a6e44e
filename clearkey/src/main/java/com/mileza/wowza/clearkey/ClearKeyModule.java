/*
 * Hooks into the Wowza application lifecycle to read DRM settings once at application start, then
 * supplies an HLS encryption key for each VOD or live chunk. Both chunk handlers build the same
 * request and hand it to a new MileZaModule, which reads this instance's fields. The request asks
 * for AES128 or SAMPLEAES depending on the SampleAes property, with no encryption scheme and all
 * tracks. The MileZaModule then writes the resulting key into the chunk's CupertinoEncInfo. When
 * that path throws CpixClientException, a random key is written instead. The chunk handlers rely
 * on the fields and the shared stream map filled by onAppStart, and HTTP session teardown removes
 * the session from the shared SessionChecker.
 */
package com.mileza.wowza.clearkey;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.mileza.wowza.session.SessionChecker;
import com.mileza.wowza.util.PropUtils;
import com.mileza.wowza.util.Util;
import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.client.IClient;
import com.wowza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.request.RequestFunction;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ClearKeyModule extends ModuleBase {

    private WMSLogger logger = WMSLoggerFactory.getLogger(null);

    public String siteId;
    public String licenseUrl;
    public String kmsUrl;
    /**
     * Chooses SAMPLEAES over AES128 for the key request and encryption method 2 instead of 1 in
     * MileZaModule; false unless the SampleAes property says otherwise.
     */
    public Boolean sampleAes = false;

    /**
     * When true, MileZaModule cuts the stream name at the first occurrence of cidSeparator, but
     * only if the separator is made solely of the characters - _ . , : ; |.
     */
    public Boolean isCidSeparatorRequired = false;
    public String cidSeparator;
    /**
     * A non-blank value replaces every stream name as the content id before the map lookup; the
     * empty default leaves names as they are.
     */
    public String masterCid;

    /**
     * Static, so it is shared by all module instances in the JVM and keyed by application name.
     * The value is the loaded map file content, or null when no map file is configured, which
     * makes MileZaModule skip the mapping step. Wrapped as synchronized so single get and put
     * calls from concurrent handlers and starting applications don't interleave.
     */
    public static Map<String, String> streamMap = Collections.synchronizedMap(new HashMap<>());

    public void onAppStart(IApplicationInstance appInstance) {
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();
        logger.info("[MileZa] ClearKey CPIX onAppStart: " + fullname);

        kmsUrl = appInstance.getProperties().getPropertyStr("KmsUrl");
        logger.info("[MileZa] [On App Start] KmsUrl : " + kmsUrl);

        siteId = appInstance.getProperties().getPropertyStr("SiteID");
        logger.info("[MileZa] [On App Start] SiteId : " + siteId);

        licenseUrl = appInstance.getProperties().getPropertyStr("LicenseUrl", "https://drm-license.vendor.example/ri/clearkey/licenseManager.do");
        logger.info("[MileZa] [On App Start] LicenseUrl : " + licenseUrl);

        sampleAes = appInstance.getProperties().getPropertyBoolean("SampleAes", false);
        logger.info("[MileZa] [On App Start] SampleAes : " + sampleAes);

        isCidSeparatorRequired = appInstance.getProperties().getPropertyBoolean("CidSeparatorRequired", false);
        logger.info("[MileZa] [On App Start] CidSeparatorRequired : " + isCidSeparatorRequired);

        cidSeparator = appInstance.getProperties().getPropertyStr("MileZaCidSeparator", ";");
        logger.info("[MileZa] [On App Start] MileZaCidSeparator : " + cidSeparator);

        masterCid = appInstance.getProperties().getPropertyStr("masterCid", "");
        logger.info("[MileZa] [On App Start] masterCid : " + masterCid);

        String mapFileName = appInstance.getProperties().getPropertyStr("MileZaMapFile", "");
        logger.info("[MileZa] [On App Start] MileZaMapFile : " + mapFileName);
        if (!"".equalsIgnoreCase(mapFileName)) {
            // Example: home /opt/wms, application vod and file map.properties give
            // /opt/wms/conf/vod/map.properties.
            String mapFilePath = appInstance.getVHost().getHomePath() + "/conf/" + appInstance.getApplication().getName() + "/" + mapFileName;
            try {
                streamMap.put(appInstance.getApplication().getName(), new PropUtils().set(mapFilePath));
                logger.info("[MileZa] [On App Start] streamMap : " + streamMap.toString());
            } catch (Exception e) {
                // On a load failure nothing is put, so an entry left from an earlier start under
                // the same application name stays in use.
                logger.error(mapFilePath + " is Invalid.");
            }
        } else {
            // Overwrites any earlier entry with null, which tells MileZaModule to skip content id
            // mapping for this application.
            streamMap.put(appInstance.getApplication().getName(), null);
        }
    }

    public void onAppStop(IApplicationInstance appInstance) {
        String fullName = appInstance.getApplication().getName() + "/" + appInstance.getName();
        logger.info("onAppStop: " + fullName);
    }

    public void onStreamCreate(IMediaStream stream) {
        logger.info("onStreamCreate: " + stream.getSrc());
        logger.info("onStreamCreate getName : " + stream.getName());
        logger.info("onStreamCreate getClientId : " + stream.getClientId());
    }

    public void doSomething(IClient client, RequestFunction function, AMFDataList params) {
    }

    public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
        logger.info("onConnect: " + client.getClientId());
    }

    public void onConnectAccept(IClient client) {
        logger.info("onConnectAccept: " + client.getClientId());
    }

    public void onConnectReject(IClient client) {
        logger.info("onConnectReject: " + client.getClientId());
    }

    public void onDisconnect(IClient client) {
        logger.info("onDisconnect: " + client.getClientId());
    }

    /**
     * Called for each VOD chunk that needs a key. The session's stream name feeds the key request,
     * and the filename and cid derived from it are used only by the random-key fallback. chunkId
     * becomes the period index, which MileZaModule sends only when key rotation is on.
     */
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkId, int mode) {
        String fullpath = httpSession.getStreamName();
        String filename = Util.getFilenameFromFilePath(fullpath);
        String cid = Util.getStreamNameToCid(fullpath);
        logger.info("cid : " + cid);
        logger.info("fullpath : " + fullpath);
        logger.info("filename : " + filename);
        logger.info("chunk ID : " + chunkId);

        // A new MileZaModule per chunk reads this instance's current settings; reuse of keys
        // across chunks comes from the SessionChecker cache inside getClearKeyPackagingInfo.
        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String streamName = httpSession.getStreamName();
            String appName = httpSession.getAppInstance().getApplication().getName();
            EnumSet<DrmType> drmTypes = EnumSet.of(sampleAes ? DrmType.SAMPLEAES : DrmType.AES128);
            EncryptionScheme encryptionScheme = EncryptionScheme.NONE;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            ContentPackagingInfo packagingInfo = wowzaModule.getClearKeyPackagingInfo(appName, streamName, drmTypes, encryptionScheme, trackTypes, chunkId);
            // setClearKey throws CpixClientException when the packaging info has no DRM entries,
            // which also lands in the fallback below.
            wowzaModule.setClearKey(packagingInfo, encInfo);
        } catch (CpixClientException e) {
            logger.error(e.getMessage());
            logger.error("[MileZa] create Random Key");
            // Only CpixClientException is caught; any other exception propagates to the caller.
            wowzaModule.createErrorRandomKey(encInfo, filename, cid);
        }
    }

    /**
     * Live counterpart of the VOD handler with the same flow, except the stream name comes
     * straight from the callback and the application name from the packetizer's application
     * instance.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkId, int mode) {
        String fullpath = streamName;
        String filename = Util.getFilenameFromFilePath(fullpath);
        String cid = Util.getStreamNameToCid(fullpath);
        logger.info("cid : " + cid);
        logger.info("fullpath : " + fullpath);
        logger.info("filename : " + filename);
        logger.info("chunk ID : " + chunkId);
        logger.info("live >>> mode :::::: " + mode);

        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String appName = liveStreamPacketizer.getApplicationInstance().getApplication().getName();
            EnumSet<DrmType> drmTypes = EnumSet.of(sampleAes ? DrmType.SAMPLEAES : DrmType.AES128);
            EncryptionScheme encryptionScheme = EncryptionScheme.NONE;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            ContentPackagingInfo packagingInfo = wowzaModule.getClearKeyPackagingInfo(appName, streamName, drmTypes, encryptionScheme, trackTypes, chunkId);
            wowzaModule.setClearKey(packagingInfo, encInfo);
        } catch (CpixClientException e) {
            logger.error(e.getMessage());
            logger.error("[MileZa] create Random Key");
            wowzaModule.createErrorRandomKey(encInfo, filename, cid);
        }
    }

    public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoStreamingSession) {
    }

    public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoStreamingSession) {
    }

    /**
     * Drops the ending session's entry from the shared SessionChecker by its session id.
     */
    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
        SessionChecker.getInstance(logger).removeSession(httpSession.getSessionId());
    }


}
