/*
 * Resolves a content id for a stream, gets its packaging keys through a CPIX client or the shared
 * SessionChecker cache, and writes them into the HLS encryption settings the server uses for a
 * chunk. getNcgPackagingKeyInfo produces the key data, setNcgHls copies key, key URI, IV and
 * method into a CupertinoEncInfo, and createErrorRandomKey fills the same fields with a fresh
 * random key when lookup fails. All settings are read from the owning NetsyncModule at call time.
 */
package com.mileza.wowza.ncg;

import com.mileza.cpix.CpixClient;
import com.mileza.cpix.MileZaCpixClient;
import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.MultiDrmInfo;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import com.mileza.wowza.session.SessionChecker;
import com.mileza.wowza.util.PropUtils;
import com.mileza.wowza.util.Util;
import com.wowza.util.Base64;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class MileZaModule implements WowzaModule {

	private WMSLogger logger = WMSLoggerFactory.getLogger(null);
	private NetsyncModule netsyncModule;

	/**
	 * Written as the HLS key format attributes by both setNcgHls and createErrorRandomKey.
	 */
	private static final String HLS_KEYFORMAT = "identity";
	private static final String HLS_KEYFORMAT_VERSION = "1";

	/**
	 * Keeps a reference rather than copies, so setting changes made later by onAppStart are seen.
	 */
	public MileZaModule(NetsyncModule netsyncModule) {
		this.netsyncModule = netsyncModule;
	}

	/**
	 * Returns the last path segment without its final extension, after turning backslashes into
	 * slashes: "a\\b\\movie.mp4" gives "movie" and "clip.v2.ts" gives "clip.v2".
	 */
	private String getStreamName(String filePath) throws NullPointerException {

		String streamName = null;
		String[] stream= filePath.replace('\\', '/').split("/");

		if(stream == null){
			throw new NullPointerException("stream name is null.");
		}

		// split drops trailing empty strings, so a path made only of slashes such as "/" yields no
		// parts and is returned unchanged.
		if(stream.length < 1) {
			streamName = filePath;
		}else {
			streamName = stream[stream.length-1];
			int sepaIndex = streamName.lastIndexOf(".");
			if(sepaIndex > -1) {
				streamName = streamName.substring(0,sepaIndex);
			}
		}

		return streamName;
	}

	@Override
	public void setNcgHls(ContentPackagingInfo contentPackagingInfo, CupertinoEncInfo encInfo) throws CpixClientException {
		// Each entry overwrites the same fields, so with several entries the last entry's key, URI
		// and IV are what stay in encInfo.
		List<MultiDrmInfo> multiDrmInfos = contentPackagingInfo.getMultiDrmInfos();

		if(0 < multiDrmInfos.size()) {
			for (MultiDrmInfo info : multiDrmInfos) {
				// Key and IV arrive Base64-encoded; only the key length is logged.
				byte[] key = Base64.decode(info.getKey());
				logger.info("getHlsKey : " + key.length + " bytes");
				encInfo.setEncKeyBytes(key);
				// The key URI and the method below both follow sampleAes, so they always agree.
				encInfo.setEncUrl(netsyncModule.sampleAes ? info.getNcghlsSampleAesKeyUri() : info.getNcghlsAes128KeyUri());
				encInfo.setEncKeyFormatVersion(HLS_KEYFORMAT_VERSION);
				encInfo.setEncKeyFormat(HLS_KEYFORMAT);
				// 2 = SAMPLE-AES, 1 = AES-128
				encInfo.setEncMethod(netsyncModule.sampleAes ? 2 : 1);
				encInfo.setEncIVBytes(Base64.decode(info.getIv()));
				// Asks for the IV to be written into the chunklist so the player reads it from the
				// playlist tag.
				encInfo.setEncIVBytesInChunklist(true);
			}
		}else {
			// The chunk callbacks catch this and switch to createErrorRandomKey.
			throw new CpixClientException("Key informations are invalid.");
		}
	}

	@Override
	public void createErrorRandomKey(CupertinoEncInfo encInfo, String filename, String cid) {

		// 16 random bytes, the AES-128 key size; the key lives only in encInfo and, unlike
		// setNcgHls, no IV is set.
		byte[] key = new byte[16];

		Random r = new SecureRandom();
		r.nextBytes(key);

		logger.info("Exception key : " + key.length + " bytes");
		encInfo.setEncKeyBytes(key);
		// Values are concatenated as given, e.g. base URL + "?sid=S1&filename=a.mp4&cid=a".
		encInfo.setEncUrl(netsyncModule.HLSKeyPackUrl + "?sid=" + netsyncModule.SID +"&filename=" + filename +"&cid="+cid);
		encInfo.setEncKeyFormatVersion(HLS_KEYFORMAT_VERSION);
		encInfo.setEncKeyFormat(HLS_KEYFORMAT);
		// 2 = SAMPLE-AES, 1 = AES-128
		encInfo.setEncMethod(netsyncModule.sampleAes ? 2 : 1);

	}

	/**
	 * Builds the content id in three steps where each later step overrides the earlier: separator
	 * cut, masterCid, then the per-application map; the result keys both the KMS request and the
	 * cache.
	 */
	@Override
	public ContentPackagingInfo getNcgPackagingKeyInfo(String appName, String streamName, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> tracks, long periodIndex) throws CpixClientException {
		ContentPackagingInfo contentPackagingInfo = null;
		// Pattern.matches needs the whole separator to be one or more of these characters, so ";"
		// or "__" pass and "ab" does not.
		String pattern = "[-_.,:;|]+$";
		if(netsyncModule.isCidSeparatorRequired) {
			logger.debug("[MileZa] CidSeparatorRequired : " + netsyncModule.isCidSeparatorRequired +"." +netsyncModule.cidSeparator );
			if(Pattern.matches(pattern, netsyncModule.cidSeparator)){
				// Cuts at the first occurrence: with ";" the name "movie;720p;x" becomes "movie".
				int separatorIndex = streamName.indexOf(netsyncModule.cidSeparator);
				if(-1 < separatorIndex) {
					streamName = streamName.substring(0, separatorIndex);
				}else{
					logger.error("[MileZa] The separator does not exist in StreamName. Packaged by StreamName.");
				}
			}else {
				logger.error("[MileZa] MileZaCidSeparator does not correspond to [-_.,:;|]+$, so it is packaged by streamName.");
			}
		}

		// A non-blank masterCid replaces the name from the separator step, so every stream of the
		// application shares one content id.
		if(netsyncModule.masterCid != null && !"".equals(netsyncModule.masterCid.trim())) {
			streamName = netsyncModule.masterCid;
		}

		// Lookup order in the application's map: an exact entry's contentId, then the contentId
		// under the key keySearch returns, then the "*" entry's contentId; with "*" set to D and
		// no match, "movie" becomes D.
		if(NetsyncModule.streamMap != null) {
			try {
				String streamMap = NetsyncModule.streamMap.get(appName);
				if(streamMap != null) {
					PropUtils prop = new PropUtils(streamMap);
					logger.info("appName :: "+appName + " >> "+ "prop :: " + prop.toString());
					String masterId = prop.get("*", "contentId");
					String customContentId = prop.get(streamName, "contentId");
					if(customContentId != null && !"".equals(customContentId)){
						logger.info("customContentId :: " + streamName + " >> " + customContentId);
						streamName = customContentId;
					}else{
						String wildcardKey = prop.keySearch(streamName);
						if(wildcardKey != null) {
							customContentId = prop.get(wildcardKey, "contentId");
						}
						if(customContentId == null && masterId != null && !"".equals(masterId)){
							logger.info("masterId :: " + streamName + " >> " + masterId);
							streamName = masterId;
						}else if(customContentId != null){
							logger.info("customContentId :: " + streamName + " >> " + customContentId);
							streamName = customContentId;
						}
					}
				}

			} catch (Exception e) {
				// Any failure in the map step is only logged; the name from the earlier steps is
				// kept.
				logger.error(e.getMessage());
			}
		}

		CpixClient cpixClient;
		// The flag comes from the query of the configured KMS URL, not from the viewer's request;
		// Boolean.valueOf gives true only for "true" in any letter case.
		Boolean isKeyRotation = false;
		SessionChecker sc = SessionChecker.getInstance(logger);
		Map<String, String> queryMap = Util.getUrlQueryMap(netsyncModule.requestUrl);

		if (queryMap != null)
		{
			if (queryMap.get("key-rotation") != null)
			{
				isKeyRotation = Boolean.valueOf(queryMap.get("key-rotation"));
			}
		}

		// With rotation on, the KMS is asked on every call and the cache is refreshed. Otherwise
		// the cached session entry for this content id and DRM set is reused while it is valid.
		String sessionKey = streamName + drmTypes;
		// The set's toString is appended, e.g. "movie" with AES-128 gives "movie[NCGHLS_AES128]".
		if (isKeyRotation || !sc.isValid(sessionKey, SessionChecker.HLS))
		{
			cpixClient = new MileZaCpixClient(netsyncModule.requestUrl);
			// Without rotation the period index is always 0, so one cached key serves every chunk;
			// with rotation the fresh result still overwrites the cache entry.
			contentPackagingInfo = cpixClient.GetContentKeyInfoFromMileZaKMS(streamName, drmTypes, encryptionScheme, tracks, isKeyRotation ? periodIndex : 0);
			sc.setSessionData(sessionKey, contentPackagingInfo, SessionChecker.HLS);
		} else
		{
			contentPackagingInfo = sc.getSessionData(sessionKey, SessionChecker.HLS);
		}

		return contentPackagingInfo;
	}
}
