/*
 * Supplies DRM content keys to the Wowza server for each DASH, HLS and CMAF chunk or segment it
 * encrypts, for both VOD and live streams. The server calls these handlers by method name. Each
 * handler builds a fresh MileZaModule around this module and asks it for packaging key info,
 * passing the application, stream, protocol label, DRM systems, encryption scheme and chunk index.
 * It then writes the returned keys into the server's CencInfo or CupertinoEncInfo. When any of
 * those calls throws CpixClientException, the handler logs it and calls the matching random-key
 * method instead. onAppStart loads the per-application settings that the handlers read from the
 * public fields and the static streamMap, and session teardown removes the session from
 * SessionChecker.
 */
package com.mileza.wowza;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.mileza.wowza.session.SessionChecker;
import com.mileza.wowza.util.PropUtils;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.wowza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.module.ModuleBase;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class DrmModule extends ModuleBase {

    private WMSLogger logger = WMSLoggerFactory.getLogger(null);

    /**
     * The server makes a module instance for each application instance, so each onAppStart sets
     * these fields from its own application's properties.
     */
    public Boolean enableWisePlay = false;
    /**
     * Set from the CidSeparatorRequired application property, false when the property is absent.
     */
    public Boolean isCidSeparatorRequired = false;
    /**
     * Set from MileZaCidSeparator, with ";" used when the property is absent.
     */
    public String cidSeparator;
    /**
     * Set from the masterCid property, with an empty string when absent.
     */
    public String masterCid;
    /**
     * Set from the KmsUrl property, read with no default value.
     */
    public String requestUrl;
    /**
     * Keyed by application name. The value is whatever PropUtils.set returns for the map file, or
     * null when MileZaMapFile is empty.
     */
    public static Map<String, String> streamMap = Collections.synchronizedMap(new HashMap<>());

    public DrmModule() {
        super();
    }


    /**
     * Reads each setting from the application instance's properties and logs it, then records a
     * streamMap entry keyed by the application name alone, so several instances of one application
     * write to the same entry and the last one wins.
     */
    public void onAppStart(IApplicationInstance appInstance) {
        // Used only in the log line below.
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();
        this.logger.info("[MileZa] DRM CPIX onAppStart: " + fullname);

        requestUrl = appInstance.getProperties().getPropertyStr("KmsUrl");
        this.logger.info("[MileZa] [On App Start] requestUrl : " + requestUrl);

        enableWisePlay = appInstance.getProperties().getPropertyBoolean("EnableWisePlay", false);
        this.logger.info("[MileZa] [On App Start] enableWisePlay : " + enableWisePlay);

        isCidSeparatorRequired = appInstance.getProperties().getPropertyBoolean("CidSeparatorRequired", false);
        this.logger.info("[MileZa] [On App Start] CidSeparatorRequired : " + isCidSeparatorRequired);

        cidSeparator = appInstance.getProperties().getPropertyStr("MileZaCidSeparator", ";");
        this.logger.info("[MileZa] [On App Start] MileZaCidSeparator : " + cidSeparator);

        masterCid = appInstance.getProperties().getPropertyStr("masterCid", "");
        this.logger.info("[MileZa] [On App Start] masterCid : " + masterCid);

        String mapFileName = appInstance.getProperties().getPropertyStr("MileZaMapFile", "");
        this.logger.info("[MileZa] [On App Start] MileZaMapFile : " + mapFileName);
        // For MileZaMapFile set to map.properties in application live, the path below becomes the
        // vhost home path followed by /conf/live/map.properties.
        if(!"".equalsIgnoreCase(mapFileName)){
            String propertyFilePath = appInstance.getVHost().getHomePath() + "/conf/" + appInstance.getApplication().getName() + "/" + mapFileName;
            try {
                PropUtils propUtils = new PropUtils();
                streamMap.put(appInstance.getApplication().getName(), propUtils.set(propertyFilePath));
                this.logger.info("[MileZa] [On App Start] streamMap : " + streamMap.toString());
            } catch (Exception e) {
                this.logger.error(propertyFilePath + " is Invalid.");
            }
        }else{
            // An explicit null entry records that no map file is configured for this application.
            streamMap.put(appInstance.getApplication().getName(), null);
        }
    }

    /**
     * Only logs; the fields and the streamMap entry set in onAppStart are left as they are.
     */
    public void onAppStop(IApplicationInstance appInstance) {
        String fullname = appInstance.getApplication().getName() + "/" + appInstance.getName();
        this.logger.info("[MileZa] DRM CPIX onAppStop: " + fullname);
    }

    /**
     * Only logs the stream's source, name and client id.
     */
    public void onStreamCreate(IMediaStream stream) {
        logger.info("onStreamCreate: " + stream.getSrc());
        logger.info("onStreamCreate getName : " + stream.getName());
        logger.info("onStreamCreate getClientId : " + stream.getClientId());
    }

    /**
     * Runs when an HTTP streaming session ends and drops its session id from the shared
     * SessionChecker instance.
     */
    public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
        logger.info("onHTTPSessionDestroy: " + httpSession.getSessionId());
        SessionChecker.getInstance(logger).removeSession(httpSession.getSessionId());
    }


    // MPEG-DASH
    public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex indexFile, CencInfo cencInfo, long chunkId) {
        // A new helper is built on every chunk call and given this module, whose public fields
        // hold the settings loaded in onAppStart.
        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String streamName = httpSession.getStreamName();
            String applicationName = httpSession.getAppInstance().getApplication().getName();
            // EnumSet.of returns a mutable set, so WisePlay can be added when EnableWisePlay is
            // true, giving WIDEVINE, PLAYREADY and WISEPLAY.
            EnumSet<DrmType> drmTypes = EnumSet.of(DrmType.WIDEVINE, DrmType.PLAYREADY);
            if (enableWisePlay) {
                drmTypes.add(DrmType.WISEPLAY);
            }
            EncryptionScheme encryptionScheme = EncryptionScheme.CENC;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            // The chunk id is the key index, with protocol label "DASH" and the CENC scheme.
            ContentPackagingInfo keyInfo = wowzaModule.getDrmPackagingKeyInfo(applicationName, streamName, "DASH", drmTypes, encryptionScheme, trackTypes, chunkId);

            wowzaModule.setWidevineAndPlayReady(keyInfo, cencInfo);

            // WisePlay data is applied only after the Widevine and PlayReady call returns; an
            // exception from either call also reaches the catch below.
            if (enableWisePlay) {
                wowzaModule.setWisePlay(keyInfo, cencInfo);
            }

        } catch (CpixClientException cce) {
            // Any CpixClientException, from the key request or from applying keys, leads to the
            // Widevine and PlayReady random-key call; no WisePlay call is made here even when
            // WisePlay is enabled.
            logger.error(cce.getMessage(), cce);
            logger.error("[MileZa] create Widevine and PlayReady random key");
            wowzaModule.createWidevineAndPlayReadyRandomKey(cencInfo);
        }
    }

    /**
     * Same flow as the DASH VOD handler, except the application name comes from the live
     * packetizer and the stream name arrives as a parameter.
     */
    public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkId) {
        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String applicationName = liveStreamPacketizer.getApplicationInstance().getApplication().getName();
            EnumSet<DrmType> drmTypes = EnumSet.of(DrmType.WIDEVINE, DrmType.PLAYREADY);
            if (enableWisePlay) {
                drmTypes.add(DrmType.WISEPLAY);
            }
            EncryptionScheme encryptionScheme = EncryptionScheme.CENC;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            ContentPackagingInfo keyInfo = wowzaModule.getDrmPackagingKeyInfo(applicationName, streamName, "DASH", drmTypes, encryptionScheme, trackTypes, chunkId);

            wowzaModule.setWidevineAndPlayReady(keyInfo, cencInfo);

            if (enableWisePlay) {
                wowzaModule.setWisePlay(keyInfo, cencInfo);
            }

        } catch (CpixClientException cce) {
            logger.error(cce.getMessage(), cce);
            logger.error("[MileZa] create Widevine and PlayReady random key");
            wowzaModule.createWidevineAndPlayReadyRandomKey(cencInfo);
        }
    }


    // HLS(Cupertino)
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long chunkId, int iMediaType) {
        WowzaModule wowzaModule = new MileZaModule(this);

        try {
            String streamName = httpSession.getStreamName();
            String applicationName = httpSession.getAppInstance().getApplication().getName();
            // HLS requests FairPlay alone with the CBCS scheme, under the protocol label "HLS".
            EnumSet<DrmType> drmTypes = EnumSet.of(DrmType.FAIRPLAY);
            EncryptionScheme encryptionScheme = EncryptionScheme.CBCS;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            // Each call requests key info for its own chunk id.
            ContentPackagingInfo keyInfo = wowzaModule.getDrmPackagingKeyInfo(applicationName, streamName, "HLS", drmTypes, encryptionScheme, trackTypes, chunkId);
            wowzaModule.setFairPlay(keyInfo, encInfo);

        } catch (CpixClientException cce) {
            // On CpixClientException the FairPlay random-key call fills encInfo instead.
            logger.error(cce.getMessage(), cce);
            logger.error("[MileZa] create FairPlay random key");
            wowzaModule.createFairPlayRandomKey(encInfo);
        }
    }

    /**
     * Live counterpart of the HLS VOD handler, with the application name taken from the
     * packetizer.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkId, int iMediaType) {
        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String applicationName = liveStreamPacketizer.getApplicationInstance().getApplication().getName();
            EnumSet<DrmType> drmTypes = EnumSet.of(DrmType.FAIRPLAY);
            EncryptionScheme encryptionScheme = EncryptionScheme.CBCS;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            ContentPackagingInfo keyInfo = wowzaModule.getDrmPackagingKeyInfo(applicationName, streamName, "HLS", drmTypes, encryptionScheme, trackTypes, chunkId);

            wowzaModule.setFairPlay(keyInfo, encInfo);

        } catch (CpixClientException cce) {
            logger.error(cce.getMessage(), cce);
            logger.error("[MileZa] create FairPlay random key");
            wowzaModule.createFairPlayRandomKey(encInfo);
        }
    }

    // CMAF
    public void onHTTPCmafEncryptionKeyVODSegment(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex indexFile, CencInfo cencInfo, long chunkId) {
        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String streamName = httpSession.getStreamName();
            String applicationName = httpSession.getAppInstance().getApplication().getName();
            // CMAF requests only Widevine and PlayReady with CENC under the "DASH" label;
            // EnableWisePlay is not checked in either CMAF handler.
            EnumSet<DrmType> drmTypes = EnumSet.of(DrmType.WIDEVINE, DrmType.PLAYREADY);
            EncryptionScheme encryptionScheme = EncryptionScheme.CENC;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            ContentPackagingInfo keyInfo = wowzaModule.getDrmPackagingKeyInfo(applicationName, streamName, "DASH", drmTypes, encryptionScheme, trackTypes, chunkId);

            wowzaModule.setWidevineAndPlayReady(keyInfo, cencInfo);

        } catch (CpixClientException cce) {
            logger.error(cce.getMessage(), cce);
            logger.error("[MileZa] create Widevine and PlayReady random key");
            wowzaModule.createWidevineAndPlayReadyRandomKey(cencInfo);
        }
    }

    /**
     * Live CMAF passes segmentId as the key index, where the other handlers pass chunkId.
     */
    public void onHTTPCmafEncryptionKeyLiveSegment(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long segmentId, int iMediaType) {
        WowzaModule wowzaModule = new MileZaModule(this);
        try {
            String applicationName = liveStreamPacketizer.getApplicationInstance().getApplication().getName();
            EnumSet<DrmType> drmTypes = EnumSet.of(DrmType.WIDEVINE, DrmType.PLAYREADY);
            EncryptionScheme encryptionScheme = EncryptionScheme.CENC;
            EnumSet<TrackType> trackTypes = EnumSet.of(TrackType.ALL_TRACKS);

            ContentPackagingInfo keyInfo = wowzaModule.getDrmPackagingKeyInfo(applicationName, streamName, "DASH", drmTypes, encryptionScheme, trackTypes, segmentId);

            wowzaModule.setWidevineAndPlayReady(keyInfo, cencInfo);
        } catch (CpixClientException cce) {
            logger.error(cce.getMessage(), cce);
            logger.error("[MileZa] create Widevine and PlayReady random key");
            wowzaModule.createWidevineAndPlayReadyRandomKey(cencInfo);
        }
    }

}
