/*
 * Wowza module that reads KMS and encryption settings per application at start, then supplies the
 * HLS encryption key for each VOD or live chunk the server asks for. For every chunk it builds a
 * MileZaModule over its own fields, asks it for packaging key info and copies that into the
 * chunk's CupertinoEncInfo. If key lookup throws a CpixClientException the chunk gets a random key
 * instead, with a key URI built from the file name and content id. Key data is shared across
 * chunks and instances only through the SessionChecker singleton, and map settings only through
 * the static streamMap. onAppStart must run before the chunk callbacks, since they read the fields
 * it sets.
 */
package com.mileza.wowza.ncg;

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

/**
 * Wowza module for NCG HLS encryption. The server makes a module instance for each application
 * instance, so each holds its own application's settings; streamMap is shared and keyed by
 * application name.
 */
public class NetsyncModule extends ModuleBase {

	private WMSLogger logger = WMSLoggerFactory.getLogger(null);

	/**
	 * Site id from the SiteID property; sent as sid in fallback key URIs.
	 */
	public String SID;
	/**
	 * Base of the key URI used by createErrorRandomKey.
	 */
	public String HLSKeyPackUrl;
	/**
	 * From KmsUrl; serves both as the CPIX client endpoint and as the source of the key-rotation
	 * query flag.
	 */
	public String requestUrl;
	/**
	 * Selects DRM type, key URI and encryption method together; false means AES-128.
	 */
	public Boolean sampleAes = false;
	/**
	 * When true, stream names are cut at cidSeparator before key lookup, but only if the separator
	 * passes the character check in MileZaModule.
	 */
	public Boolean isCidSeparatorRequired = false;
	public String cidSeparator;
	/**
	 * A non-blank value makes every stream of the application use this content id.
	 */
	public String masterCid ;
	/**
	 * Static, so every module instance in the JVM shares it; keyed by application name, with null
	 * meaning no map for that application.
	 */
	public static Map<String,String> streamMap = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Reads every setting with its default; instances of the same application write the same
	 * streamMap key, so the last one started decides that application's map.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		String fullname = appInstance.getApplication().getName() + "/"
				+ appInstance.getName();
		logger.info("[MileZa] NCG CPIX onAppStart: " + fullname);
		requestUrl = appInstance.getProperties().getPropertyStr("KmsUrl");
		logger.info("[MileZa] [On App Start] requestUrl : " + requestUrl);
		SID = appInstance.getProperties().getPropertyStr("SiteID");
		logger.info("[MileZa] [On App Start] SiteID : " + SID);
		HLSKeyPackUrl = appInstance.getProperties().getPropertyStr("HLSKeyPackUrl","https://kms.example/ncg/hlskeyPackager.do");
		logger.info("[MileZa] [On App Start] HLSKeyPackUrl : " + HLSKeyPackUrl);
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

		if(!"".equalsIgnoreCase(mapFileName)) {
			String mapFilePath = appInstance.getVHost().getHomePath() + "/conf/" + appInstance.getApplication().getName() + "/" + mapFileName;
			try {
				streamMap.put(appInstance.getApplication().getName(), new PropUtils().set(mapFilePath));
				logger.info("[MileZa] [On App Start] streamMap : " + streamMap.toString());
			} catch (Exception e) {
				// On failure the previous map entry for this application, if any, stays in place.
				logger.error(mapFilePath + " is Invalid.");
			}
		}else {
			// Stores null explicitly so an earlier map for this application is cleared; a HashMap
			// accepts null values.
			streamMap.put(appInstance.getApplication().getName(), null);
		}
	}

	/**
	 * The lifecycle and connection callbacks from here to onStreamCreate only log.
	 */
	public void onAppStop(IApplicationInstance appInstance) {
		String fullname = appInstance.getApplication().getName() + "/"
				+ appInstance.getName();
		logger.info("onAppStop: " + fullname);
	}

	public void onConnect(IClient client, RequestFunction function,
			AMFDataList params) {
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

	public void onStreamCreate(IMediaStream stream) {
		logger.info("onStreamCreate: " + stream.getSrc());
		logger.info("onStreamCreate getName : " + stream.getName());
		logger.info("onStreamCreate getClientId : " + stream.getClientId());
	}

	/**
	 * Called by the server for each VOD chunk needing a key; only CpixClientException leads to the
	 * random-key fallback.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkId, int mode)
	{
		String fullpath = httpSession.getStreamName();
		// filename and cid are used only in logs and in the fallback key URI.
		String filename = Util.getFilenameFromFilePath(fullpath);
		String cid = Util.getStreamNameToCid(fullpath);

		logger.info("cid : " + cid);
		logger.info("fullpath : " + fullpath);
		logger.info("filename : " + filename);
		logger.info("chunk ID : " + chunkId);

		// A fresh MileZaModule is created per chunk; caching happens only through the
		// SessionChecker singleton.
		WowzaModule wowzaModule = new MileZaModule(this);

		try {

			String streamName = httpSession.getStreamName();
			String appName = httpSession.getAppInstance().getApplication().getName();

			// One DRM type per call; since the set is part of the cache key, AES-128 and
			// SAMPLE-AES keys are cached separately.
			EnumSet<DrmType> drmTypeEnumSet = EnumSet.of(sampleAes ? DrmType.NCGHLS_SAMPLEAES : DrmType.NCGHLS_AES128);
			EncryptionScheme encryptionScheme = EncryptionScheme.NONE;
			EnumSet<TrackType> trackTypeEnumSet = EnumSet.of(TrackType.ALL_TRACKS);
			// chunkId is passed as the period index, which MileZaModule uses only when key
			// rotation is on.
			ContentPackagingInfo contentPackagingInfo = wowzaModule.getNcgPackagingKeyInfo(appName, streamName, drmTypeEnumSet, encryptionScheme, trackTypeEnumSet, chunkId);
			wowzaModule.setNcgHls(contentPackagingInfo, encInfo);

		} catch (CpixClientException e) {
			logger.error(e.getMessage());
			logger.error("[MileZa] create Random Key");
			wowzaModule.createErrorRandomKey(encInfo, filename, cid);
		}
	}

	/**
	 * Same flow as the VOD callback, but the stream name comes from the argument and the
	 * application from the packetizer's instance.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkId, int mode)
	{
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
			EnumSet<DrmType> drmTypeEnumSet = EnumSet.of(sampleAes ? DrmType.NCGHLS_SAMPLEAES : DrmType.NCGHLS_AES128);
			EncryptionScheme encryptionScheme = EncryptionScheme.NONE;
			EnumSet<TrackType> trackTypeEnumSet = EnumSet.of(TrackType.ALL_TRACKS);
			ContentPackagingInfo contentPackagingInfo = wowzaModule.getNcgPackagingKeyInfo(appName, streamName, drmTypeEnumSet, encryptionScheme, trackTypeEnumSet, chunkId);
			wowzaModule.setNcgHls(contentPackagingInfo, encInfo);

		} catch (CpixClientException e) {
			logger.error(e.getMessage());
			logger.error("[MileZa] create Random Key");
			wowzaModule.createErrorRandomKey(encInfo, filename, cid);
		}
	}

	/**
	 * These handlers do nothing.
	 */
	public void doSomething(IClient client, RequestFunction function, AMFDataList params)
	{
		return;
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoStreamingSession)
	{
		return;
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoStreamingSession)
	{
		return;
	}

	/**
	 * Drops cached key data for the session ID. The cache is stored under content ids with their
	 * DRM sets, so this removes only an entry whose key equals that ID.
	 */
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession) {
		SessionChecker.getInstance(logger).removeSession(httpStreamerSession.getSessionId());
	}


}
