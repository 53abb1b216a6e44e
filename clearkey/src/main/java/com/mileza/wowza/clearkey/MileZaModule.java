/*
 * Turns a stream name into a content id and obtains ClearKey packaging information for it from the
 * key service, caching results in the shared SessionChecker unless key rotation is on.
 * getClearKeyPackagingInfo resolves the id in order: optional separator cut, masterCid override,
 * then the per-application map from ClearKeyModule.streamMap. setClearKey copies key, IV and key
 * URI from the result into the chunk's CupertinoEncInfo, and createErrorRandomKey fills it when
 * that path fails. All settings are read from the ClearKeyModule given to the constructor.
 */
package com.mileza.wowza.clearkey;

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
import java.util.Map;
import java.util.regex.Pattern;

public class MileZaModule implements WowzaModule {
    private WMSLogger logger = WMSLoggerFactory.getLogger(null);
    private ClearKeyModule clearKeyModule;

    /**
     * Written as key format and key format version on both the normal and the fallback path.
     */
    private static final String HLS_KEYFORMAT = "identity";
    private static final String HLS_KEYFORMAT_VERSION = "1";

    public MileZaModule(ClearKeyModule clearKeyModule) {
        this.clearKeyModule = clearKeyModule;
    }

    /**
     * Takes the last path segment after turning backslashes into slashes and drops everything from
     * the last dot on; vod\movie.mp4 gives movie and a/b.c.mp4 gives b.c. A path made only of
     * slashes splits into no segments and is returned unchanged.
     */
    private String getStreamName(String filePath) throws NullPointerException {
        String streamName;
        String[] stream = filePath.replace('\\', '/').split("/");
        if (stream == null) {
            throw new NullPointerException("stream name is null.");
        }

        if (stream.length < 1) {
            streamName = filePath;
        } else {
            streamName = stream[stream.length - 1];
            int sepaIndex = streamName.lastIndexOf(".");
            if (sepaIndex > -1) {
                streamName = streamName.substring(0, sepaIndex);
            }
        }
        return streamName;
    }


    @Override
    public void setClearKey(ContentPackagingInfo packagingInfo, CupertinoEncInfo encInfo) throws CpixClientException {

        // An empty list throws, which the ClearKeyModule handlers turn into the random-key
        // fallback.
        if (0 < packagingInfo.getMultiDrmInfos().size()) {
            for (MultiDrmInfo drmInfo : packagingInfo.getMultiDrmInfos()) {
                // Method 2 goes with the sample-AES key URI and method 1 with the AES-128 URI,
                // both chosen by the same sampleAes flag that picked the DRM type.
                encInfo.setEncMethod(clearKeyModule.sampleAes ? 2 : 1);
                encInfo.setEncKeyFormatVersion(HLS_KEYFORMAT_VERSION);
                encInfo.setEncKeyFormat(HLS_KEYFORMAT);
                // Key and IV arrive Base64 encoded and are decoded to raw bytes; the IV is also
                // marked to be written into the chunklist.
                encInfo.setEncKeyBytes(Base64.decode(drmInfo.getKey()));
                encInfo.setEncIVBytes(Base64.decode(drmInfo.getIv()));
                encInfo.setEncIVBytesInChunklist(true);
                encInfo.setEncUrl(clearKeyModule.sampleAes ? drmInfo.getSampleAesKeyUri() : drmInfo.getAes128KeyUri());
            }
        } else {
            throw new CpixClientException("Key informations are invalid.");
        }
    }

    // Fallback when no key could be obtained: a random key, and a key URL at the license server
    // with sid, filename and cid, never the key itself.
    @Override
    public void createErrorRandomKey(CupertinoEncInfo encInfo, String filename, String cid) {
        // Sixteen bytes, the size of an AES-128 key.
        byte[] keyArr = new byte[16];
        SecureRandom r = new SecureRandom();
        r.nextBytes(keyArr);
        logger.info("Exception key created");
        encInfo.setEncKeyBytes(keyArr);
        // Example: siteId S1, filename movie.mp4 and cid movie give the license URL followed by
        // ?sid=S1&filename=movie.mp4&cid=movie, built by plain concatenation.
        encInfo.setEncUrl(clearKeyModule.licenseUrl + "?sid=" + clearKeyModule.siteId + "&filename=" + filename + "&cid=" + cid);
        encInfo.setEncKeyFormatVersion(HLS_KEYFORMAT_VERSION);
        encInfo.setEncKeyFormat(HLS_KEYFORMAT);
        encInfo.setEncMethod(clearKeyModule.sampleAes ? 2 : 1);
    }


    @Override
    public ContentPackagingInfo getClearKeyPackagingInfo(String appName, String streamName, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long periodIndex) throws CpixClientException {
        // Pattern.matches must match the whole separator, so ; or -- passes while ab or ;x does
        // not.
        String pattern = "[-_.,:;|]+$";

        if (clearKeyModule.isCidSeparatorRequired) {
            logger.debug("[MileZa] CidSeparatorRequired : true.");
            if (Pattern.matches(pattern, clearKeyModule.cidSeparator)) {
                // Cuts at the first occurrence: with separator ; the name movie;123;x becomes
                // movie, and a name without it is kept whole.
                int separatorIndex = streamName.indexOf(clearKeyModule.cidSeparator);
                if (-1 < separatorIndex) {
                    streamName = streamName.substring(0, separatorIndex);
                } else {
                    logger.error("[MileZa] The separator does not exist in StreamName. Packaged by StreamName.");
                }
            } else {
                logger.error("[MileZa] MileZaCidSeparator does not correspond to [-_.,:;|]+$, so it is packaged by streamName.");
            }
        }

        // Applied after the separator cut and before the map, so a non-blank masterCid gives every
        // stream of the application the same content id, which the map may still translate.
        if (clearKeyModule.masterCid != null && !"".equals(clearKeyModule.masterCid.trim())) {
            streamName = clearKeyModule.masterCid;
        }

        if (ClearKeyModule.streamMap != null) {
            try {
                String streamMap = ClearKeyModule.streamMap.get(appName);
                // A null entry means no map file for this application, so mapping is skipped.
                if (streamMap != null) {
                    PropUtils prop = new PropUtils(streamMap);
                    logger.info("appName :: " + appName + " >> prop :: " + prop.toString());

                    // Precedence: the exact entry's contentId, then the contentId of the key
                    // keySearch returns for the name, then the * entry's contentId. Assignments
                    // happen only after the lookups succeed, so an exception is logged and leaves
                    // the name from the earlier steps.
                    String masterId = prop.get("*", "contentId");
                    String customContentId = prop.get(streamName, "contentId");

                    if (customContentId != null && !"".equals(customContentId)) {
                        logger.info("customContentId :: " + streamName + " >> " + customContentId);
                        streamName = customContentId;
                    } else {
                        String wildcardKey = prop.keySearch(streamName);
                        if (wildcardKey != null) {
                            customContentId = prop.get(wildcardKey, "contentId");
                        }
                        if (customContentId == null && masterId != null && !"".equals(masterId)) {
                            logger.info("masterId :: " + streamName + " >> " + masterId);
                            streamName = masterId;
                        } else if (customContentId != null) {
                            logger.info("customContentId :: " + streamName + " >> " + customContentId);
                            streamName = customContentId;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        ContentPackagingInfo contentPackagingInfo;
        Boolean keyRotation = false;

        // key-rotation comes from the KMS URL's query string; Boolean.valueOf treats only true, in
        // any letter case, as true, so a missing or other value keeps caching on.
        Map<String, String> queryMap = Util.getUrlQueryMap(clearKeyModule.kmsUrl);
        if (queryMap != null && queryMap.get("key-rotation") != null) {
            keyRotation = Boolean.valueOf(queryMap.get("key-rotation"));
        }

        // Joins the resolved name with the DRM set's text, e.g. movie and a set holding AES128
        // give movie[AES128], so AES128 and SAMPLEAES keys are cached apart.
        String sessionKey = streamName + drmTypes;
        // Without rotation a valid cached entry is returned and no key service call is made.
        if (!keyRotation && SessionChecker.getInstance(logger).isValid(sessionKey, SessionChecker.HLS)) {
            contentPackagingInfo = SessionChecker.getInstance(logger).getSessionData(sessionKey, SessionChecker.HLS);
        } else {
            CpixClient cpixClient = new MileZaCpixClient(clearKeyModule.kmsUrl);
            // With rotation the chunk id is sent as period index and the cache is never read;
            // without it period 0 is requested, so one key serves every chunk of that name. The
            // fresh result is stored in both cases.
            contentPackagingInfo = cpixClient.GetContentKeyInfoFromMileZaKMS(streamName, drmTypes, encryptionScheme, trackTypes, keyRotation ? periodIndex : 0);
            SessionChecker.getInstance(logger).setSessionData(sessionKey, contentPackagingInfo, SessionChecker.HLS);
        }

        return contentPackagingInfo;
    }
}
