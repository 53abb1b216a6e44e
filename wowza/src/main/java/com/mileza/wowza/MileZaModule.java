/*
 * Fills Wowza's CENC and FairPlay encryption objects with keys from a CPIX key service.
 * getDrmPackagingKeyInfo turns the stream name into a content id using the module settings and a
 * per-application map, then returns key info from a session cache or fetches it from the service
 * and caches it. The set methods copy each returned DRM entry into CencInfo or CupertinoEncInfo;
 * because the key fields are plain setters, a later entry overwrites an earlier one. The
 * random-key methods fill the same objects with fresh random keys marked with "errorCid".
 */
package com.mileza.wowza;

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
import com.mileza.wowza.util.StringUtil;
import com.mileza.wowza.util.Util;
import com.google.protobuf.ByteString;
import com.wowza.util.Base64;
import com.wowza.wms.drm.cenc.CencDRMInfoPlayready;
import com.wowza.wms.drm.cenc.CencDRMInfoWidevine;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.drm.playready.PlayReadyKeyInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Pattern;

public class MileZaModule implements WowzaModule {
	private WMSLogger logger = WMSLoggerFactory.getLogger(null);
	private DrmModule drmModule;

	/**
	 * Used as the PlayReady license URL for both service keys and random fallback keys.
	 */
	public static final String PLAYREADY_LA_URL = "https://drm-license.mileza.com/ri/licenseManager.do";
	private static final String PROVIDER_NAME = "mileza";
	/**
	 * Each DRM entry name is a label and the DRM system id joined by a colon, passed to
	 * CencInfo.addDRM.
	 */
	private static final String WIDEVINE_DRM_INFO = "myWidevineDRM:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
	private static final String PLAYREADY_DRM_INFO = "myPlayReadyDRM:9a04f079-9840-4286-ab92-e65be0885f95";
	private static final String WISEPLAY_DRM_INFO = "myWisePlayDRM:3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c";
	private static final String FPS_KEYFORMAT = "com.apple.streamingkeydelivery";
	private static final String FPS_KEYFORMAT_VERSION = "1";

	public MileZaModule(DrmModule drmModule) {
		this.drmModule = drmModule;
	}

	/**
	 * Backslashes are normalized to slashes, the last path segment is kept and text from its last
	 * dot onward is dropped, so "vod\\a/clip.v1.mp4" gives "clip.v1". Input "/" splits to an empty
	 * array and is returned unchanged; a null argument throws from replace itself.
	 */
	private String getStreamName(String streamName) throws NullPointerException {
		String[] stream = streamName.replace('\\', '/').split("/");

		if (stream == null) {
			throw new NullPointerException("stream name is null.");
		}

		if (stream.length < 1)
			return streamName;

		streamName = stream[stream.length - 1];
		int sepaIndex = streamName.lastIndexOf(".");

		if (sepaIndex > -1)
			streamName = streamName.substring(0, sepaIndex);
		return streamName;
	}

	@Override
	public void setWidevineAndPlayReady(ContentPackagingInfo packagingInfo, CencInfo cencInfo)
			throws CpixClientException {
		// An empty DRM list throws CpixClientException instead of leaving cencInfo without keys.
		if (0 < packagingInfo.getMultiDrmInfos().size()) {
			for (MultiDrmInfo drmInfo : packagingInfo.getMultiDrmInfos()) {
				cencInfo.setScheme("cenc");

				// The GUID key id and the Base64 content key are decoded once and shared by the
				// CENC info and the PlayReady key info.
				byte[] keyId = StringUtil.guidStringToByteArray(drmInfo.getKeyId());
				byte[] key = Base64.decode(drmInfo.getKey());

				cencInfo.setKID(keyId);
				cencInfo.setEncKeyBytes(key);

				// widevine psshdata setting
				CencDRMInfoWidevine cencDRMInfoWidevine = new CencDRMInfoWidevine();
				cencDRMInfoWidevine.setPsshData(Base64.decode(drmInfo.getWidevinePsshPayload()));
				cencInfo.addDRM(WIDEVINE_DRM_INFO, cencDRMInfoWidevine);

				// playready psshdata setting
				CencDRMInfoPlayready cencDRMInfoPlayready = new CencDRMInfoPlayready();
				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
				playReadyKeyInfo.setLicenseURL(PLAYREADY_LA_URL);
				playReadyKeyInfo.setKeyId(keyId);
				playReadyKeyInfo.setContentKey(key);
				// The checksum is generated only after the key id and content key are set, since
				// it is derived from them.
				playReadyKeyInfo.generateChecksum();
				cencDRMInfoPlayready.setPlayReadyKeyInfo(playReadyKeyInfo);
				// Here the PlayReady PSSH comes from the service payload rather than being built
				// locally.
				cencDRMInfoPlayready.setPsshData(Base64.decode(drmInfo.getPlayreadyPsshPayload()));
				cencInfo.addDRM(PLAYREADY_DRM_INFO, cencDRMInfoPlayready);
			}
		} else {
			throw new CpixClientException("Key informations are invalid.");
		}
	}

	@Override
	public void setWisePlay(ContentPackagingInfo packagingInfo, CencInfo cencInfo) throws CpixClientException {
		if (0 < packagingInfo.getMultiDrmInfos().size()) {
			for (MultiDrmInfo drmInfo : packagingInfo.getMultiDrmInfos()) {
				// wiseplay psshdata setting
				CencDRMInfoWisePlay cencDRMInfoWisePlay = new CencDRMInfoWisePlay();
				cencDRMInfoWisePlay.setPsshData(Base64.decode(drmInfo.getWiseplayPsshPayload()));
				cencInfo.addDRM(WISEPLAY_DRM_INFO, cencDRMInfoWisePlay);
			}
		} else {
			throw new CpixClientException("Key informations are invalid.");
		}
	}

	@Override
	public void setFairPlay(ContentPackagingInfo packagingInfo, CupertinoEncInfo encInfo) throws CpixClientException {
		// Each entry overwrites every encInfo field, so with several entries only the last one's
		// key, IV and URI remain.
		if (0 < packagingInfo.getMultiDrmInfos().size()) {
			for (MultiDrmInfo drmInfo : packagingInfo.getMultiDrmInfos()) {
				byte[] key = Base64.decode(drmInfo.getKey());
				byte[] iv = Base64.decode(drmInfo.getIv());

				encInfo.setEncMethod(2);
				encInfo.setEncKeyFormat(FPS_KEYFORMAT);
				encInfo.setEncUrl(drmInfo.getFairplayHlsKeyUri());
				encInfo.setEncKeyBytes(key);
				encInfo.setEncIVBytes(iv);
				encInfo.setEncKeyFormatVersion(FPS_KEYFORMAT_VERSION);
				// The IV is set on encInfo but flagged not to be written into the chunklist.
				encInfo.setEncIVBytesInChunklist(false);
			}
		} else {
			throw new CpixClientException("Key informations are invalid.");
		}
	}

	@Override
	public ContentPackagingInfo getDrmPackagingKeyInfo(String applicationName, String streamName, String protocol,
			EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long packagingPeriodIndex)
			throws CpixClientException {
		// Pattern.matches must match the whole separator, so it may contain only these punctuation
		// characters: "_" or "-_" pass, "ab" or "" fail.
		String pattern = "[-_.,:;|]+$";

		if (drmModule.isCidSeparatorRequired == true) {
			logger.debug("[MileZa] CidSeparatorRequired : true.");

			if (Pattern.matches(pattern, drmModule.cidSeparator)) {
				// The name is cut at the first separator, so "movie_720p" with "_" becomes
				// "movie"; without a separator the full name is kept.
				int separatorIndex = streamName.indexOf(drmModule.cidSeparator);

				if (-1 < separatorIndex) {
					streamName = streamName.substring(0, separatorIndex);
				} else {
					logger.error(
							"[MileZa] The separator does not exist in StreamName. Packaged by StreamName.");
				}
			} else {
				logger.error(
						"[MileZa] MileZaCidSeparator does not correspond to [-_.,:;|]+$, so it is packaged by streamName.");
			}
		}

		// Check master cid exist vs assign reqeust cid
		if (drmModule.masterCid != null && !"".equals(drmModule.masterCid.trim())) {
			streamName = drmModule.masterCid;
		}

		// Check cid CustomContentId exist vs assign reqeust cid
		if (DrmModule.streamMap != null) {
			try {
				String streamMap = DrmModule.streamMap.get(applicationName);
				if (streamMap != null) {
					PropUtils prop = new PropUtils(streamMap);
					logger.info("appName :: " + applicationName + " >> prop :: " + prop.toString());

					String masterId = prop.get("*", "contentId");
					String customContentId = prop.get(streamName, "contentId");

					// 1. check exist matched customContentId by streamName
					if (customContentId != null && !"".equals(customContentId)) {
						logger.info("customContentId :: " + streamName + " >> " + customContentId);
						streamName = customContentId;
					} else {
						String wildKey = prop.keySearch(streamName);

						if (null != wildKey) {
							customContentId = prop.get(wildKey, "contentId");
						}

						// 2. master customContentId exist
						if (null == customContentId && masterId != null && !"".equals(masterId)) {
							logger.info("masterId :: " + streamName + " >> " + masterId);
							streamName = masterId;
						}
						// 3. wildcard matched customContentId
						else if (null != customContentId) {
							logger.info("customContentId :: " + streamName + " >> " + customContentId);
							streamName = customContentId;
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		// Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
		// of key-rotation means no rotation.
		Boolean keyRotation = false;

		Map<String, String> queryMap = Util.getUrlQueryMap(drmModule.requestUrl);
		if (queryMap != null && queryMap.get("key-rotation") != null) {
			keyRotation = Boolean.valueOf(queryMap.get("key-rotation"));
		}

		ContentPackagingInfo contentPackagingInfo;
		// Without rotation, cached session keys are reused per content id, DRM set and type; with
		// rotation, keys are always fetched and the cache entry is replaced.
		String sessionKey = streamName + drmTypes;
		if (!keyRotation && SessionChecker.getInstance(logger).isValid(sessionKey, protocol)) {
			contentPackagingInfo = SessionChecker.getInstance(logger).getSessionData(sessionKey, protocol);
		} else {
			CpixClient cpixClient = new MileZaCpixClient(drmModule.requestUrl);
			// The packaging period index is sent only when rotating, otherwise 0 is requested.
			contentPackagingInfo = cpixClient.GetContentKeyInfoFromMileZaKMS(streamName, drmTypes, encryptionScheme, trackTypes, keyRotation ? packagingPeriodIndex : 0);
			// The fetched result is cached even when rotating, replacing any earlier entry for
			// this key and protocol.
			SessionChecker.getInstance(logger).setSessionData(sessionKey, contentPackagingInfo, protocol);
		}

		return contentPackagingInfo;
	}

	@Override
	public void createFairPlayRandomKey(CupertinoEncInfo encInfo) {
		// Random 16-byte key and IV used when no real keys are available; the skd URL carries
		// "errorCid", as the Widevine fallback PSSH does, and never the key.
		byte[] key = new byte[16];
		// Key and IV come from separate draws, so they are independent random values.
		new SecureRandom().nextBytes(key);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);

		String extXKey = "skd://errorCid";
		logger.info("createRandomKey extXKey : " + extXKey);

		encInfo.setEncMethod(2);
		encInfo.setEncKeyFormat(FPS_KEYFORMAT);
		encInfo.setEncUrl(extXKey);
		encInfo.setEncKeyBytes(key);
		encInfo.setEncIVBytes(iv);

		encInfo.setEncKeyFormatVersion(FPS_KEYFORMAT_VERSION);
		encInfo.setEncIVBytesInChunklist(false);
		logger.info("[MileZa] createFairPlayRandomKey END");
	}

	@Override
	public void createWidevineAndPlayReadyRandomKey(CencInfo cencInfo) {
		// Random key id and content key, kept apart since the key id is public; "errorCid" marks
		// this PSSH as a fallback.
		byte[] keyId = new byte[16];
		// The key id and content key are filled separately, so knowing the key id gives no part of
		// the key.
		new SecureRandom().nextBytes(keyId);
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);

		cencInfo.setScheme("cenc");
		cencInfo.setKID(keyId);
		cencInfo.setEncKeyBytes(key);

		CencDRMInfoWidevine cencDRMInfoWidevine = new CencDRMInfoWidevine();
		String errorCid = "errorCid";

		// The PSSH is built locally from the random key id with "errorCid" as content id; getBytes
		// uses the platform charset, which leaves this ASCII text unchanged.
		cencDRMInfoWidevine.setPsshData(getPSSHData(keyId, errorCid.getBytes()));
		logger.info("errorPSSH : " + new String(cencDRMInfoWidevine.getPsshData(true)));
		cencInfo.addDRM(WIDEVINE_DRM_INFO, cencDRMInfoWidevine);

		// playready psshdata setting
		CencDRMInfoPlayready cencDRMInfoPlayready = new CencDRMInfoPlayready();
		PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
		playReadyKeyInfo.setLicenseURL(PLAYREADY_LA_URL);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(key);
		// As in the service path, the checksum is generated after both key values are set.
		playReadyKeyInfo.generateChecksum();

		cencDRMInfoPlayready.setPlayReadyKeyInfo(playReadyKeyInfo);
		// This PlayReady entry carries only key info, with no PSSH bytes.
		cencInfo.addDRM(PLAYREADY_DRM_INFO, cencDRMInfoPlayready);

		logger.info("[MileZa] createWidevineAndPlayReadyRandomKey END");
	}

	// widevine psshdata
	public static byte[] getPSSHData(byte[] keyId, byte[] contentId) {
		// Builds a protobuf Widevine header with AES-CTR, one key id, the provider name, the given
		// content id and track type "HD", then serializes it.
		try {
			WidevinePSSH.WidevineCencHeader.Builder cencHeader = WidevinePSSH.WidevineCencHeader.newBuilder();

			cencHeader.setAlgorithm(WidevinePSSH.WidevineCencHeader.Algorithm.AESCTR);

			cencHeader.addKeyId(ByteString.copyFrom(keyId));

			cencHeader.setProvider(PROVIDER_NAME);

			cencHeader.setContentId(ByteString.copyFrom(contentId));

			cencHeader.setTrackType("HD");

			return cencHeader.build().toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the stack trace is printed and null is returned, so callers receive
			// null PSSH data.
			return null;
		}
	}
}
