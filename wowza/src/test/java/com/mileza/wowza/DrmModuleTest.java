package com.mileza.wowza;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.exception.CpixClientException;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.drm.cenc.CencDRMInfoPlayready;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.KmsServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class DrmModuleTest {
    /**
     * Keys of the CencInfo DRM map; the tests compare the map's key list with them in order, so
     * Widevine must come before PlayReady.
     */
    private static final String WIDEVINE = "myWidevineDRM:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    private static final String PLAYREADY = "myPlayReadyDRM:9a04f079-9840-4286-ab92-e65be0885f95";
    private static final String WISEPLAY = "myWisePlayDRM:3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c";

    /**
     * Shared by every test and stopped only after the last one, so keys made by one test stay
     * visible to the others.
     */
    private static KmsServer kms;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Set by the latest start(); the sessions built in the tests take it, so a second start() in
     * one test replaces it.
     */
    private ApplicationInstance app;

    @BeforeClass
    public static void startKms() throws Exception {
        kms = new KmsServer(0);
    }

    @AfterClass
    public static void stopKms() {
        kms.stop();
    }

    /** The module as the server starts it, with KmsUrl at the KMS stand-in unless a pair says otherwise; a null value removes it. */
    private DrmModule start(String... namesAndValues) {
        WMSProperties properties = new WMSProperties();
        // Set before the pairs are applied, so a pair can override it or, with a null value,
        // remove it.
        properties.setProperty("KmsUrl", kms.url() + "/cpix");
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException at
        // namesAndValues[i + 1].
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] == null) {
                properties.remove(namesAndValues[i]);
            } else {
                properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        // The temporary folder is the vhost home, which is where the map file test writes
        // conf/vod/map.properties.
        app = new ApplicationInstance("vod", home.getRoot().getPath(), properties);
        DrmModule module = new DrmModule();
        module.onAppStart(app);
        return module;
    }

    private CencInfo dashVod(DrmModule module, String streamName, long chunkId) {
        CencInfo cencInfo = new CencInfo();
        module.onHTTPMPEGDashEncryptionKeyVODChunk(new HTTPStreamerSessionMPEGDash(streamName, app, "1"), null, cencInfo, chunkId);
        return cencInfo;
    }

    /**
     * UUID.toString and HexFormat.of both give lowercase hex, so a key id such as "ab12...-..."
     * with its dashes removed equals the formatted KID bytes.
     */
    private static void assertKmsKey(String contentId, long periodIndex, CencInfo cencInfo) {
        KmsServer.Key key = kms.key(contentId, periodIndex);
        assertNotNull("the KMS was asked for " + contentId, key);
        assertEquals("cenc", cencInfo.getScheme());
        assertEquals(key.keyId.replace("-", ""), HexFormat.of().formatHex(cencInfo.getKID()));
        assertArrayEquals(key.key, cencInfo.getEncKeyBytes());
    }

    private static String pssh(CencInfo cencInfo, String drm) {
        return new String(cencInfo.getDRMs().get(drm).getPsshData(false));
    }

    /**
     * The socket is closed before the URL is used, so nothing listens on that port unless it is
     * taken again in between.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/cpix";
        }
    }

    @Test
    public void dashVodChunkGetsWidevineAndPlayReadyAndWisePlayWhenEnabled() {
        // Without rotation, chunk 3 still uses period 0, and with WisePlay off by default only
        // Widevine and PlayReady are filled.
        CencInfo cencInfo = dashVod(start(), "dash-vod", 3);
        assertKmsKey("dash-vod", 0, cencInfo);
        assertEquals(List.of(WIDEVINE, PLAYREADY), List.copyOf(cencInfo.getDRMs().keySet()));
        assertEquals("WIDEVINE:" + kms.key("dash-vod", 0).keyId + ":dash-vod", pssh(cencInfo, WIDEVINE));
        assertEquals("PLAYREADY:" + kms.key("dash-vod", 0).keyId + ":dash-vod", pssh(cencInfo, PLAYREADY));
        assertEquals(MileZaModule.PLAYREADY_LA_URL, ((CencDRMInfoPlayready) cencInfo.getDRMs().get(PLAYREADY)).getPlayReadyKeyInfo().getLicenseURL());

        // A new stream name makes the KMS create a fresh key, so this case does not reuse the one
        // above.
        cencInfo = dashVod(start("EnableWisePlay", "true"), "dash-vod-wiseplay", 3);
        assertKmsKey("dash-vod-wiseplay", 0, cencInfo);
        assertEquals("WISEPLAY:" + kms.key("dash-vod-wiseplay", 0).keyId + ":dash-vod-wiseplay", pssh(cencInfo, WISEPLAY));
    }

    @Test
    public void dashLiveChunkThroughThePacketizer() {
        CencInfo cencInfo = new CencInfo();
        // The lambda is the live packetizer, which only has to give back the application instance.
        start().onHTTPMPEGDashEncryptionKeyLiveChunk(() -> app, "dash-live", cencInfo, 12);
        assertKmsKey("dash-live", 0, cencInfo);
        assertEquals(List.of(WIDEVINE, PLAYREADY), List.copyOf(cencInfo.getDRMs().keySet()));
    }

    @Test
    public void cmafSegmentsHaveNoWisePlayEvenWhenEnabledYetDashOfTheSameStreamHas() {
        DrmModule module = start("EnableWisePlay", "true");
        CencInfo vod = new CencInfo();
        // Both CMAF handlers are expected to leave WisePlay out although EnableWisePlay is true.
        module.onHTTPCmafEncryptionKeyVODSegment(new HTTPStreamerSessionMPEGDash("cmaf-vod", app, "1"), null, vod, 4);
        CencInfo live = new CencInfo();
        module.onHTTPCmafEncryptionKeyLiveSegment(() -> app, "cmaf-live", live, 9, 0);

        assertKmsKey("cmaf-vod", 0, vod);
        assertKmsKey("cmaf-live", 0, live);
        assertEquals(List.of(WIDEVINE, PLAYREADY), List.copyOf(vod.getDRMs().keySet()));
        assertEquals(List.of(WIDEVINE, PLAYREADY), List.copyOf(live.getDRMs().keySet()));

        // A DASH chunk of the same stream then gets WisePlay, with the same KMS key as the CMAF
        // segment for period 0.
        CencInfo dash = dashVod(module, "cmaf-vod", 5);
        assertKmsKey("cmaf-vod", 0, dash);
        assertEquals("WISEPLAY:" + kms.key("cmaf-vod", 0).keyId + ":cmaf-vod", pssh(dash, WISEPLAY));
    }

    @Test
    public void hlsVodAndLiveGetFairPlayKeys() {
        DrmModule module = start();
        CupertinoEncInfo vod = new CupertinoEncInfo();
        module.onHTTPCupertinoEncryptionKeyVODChunk(new HTTPStreamerSessionCupertino("hls-vod", app, "1"), null, vod, 2, 0);
        CupertinoEncInfo live = new CupertinoEncInfo();
        module.onHTTPCupertinoEncryptionKeyLiveChunk(() -> app, "hls-live", live, 8, 0);

        for (Map.Entry<String, CupertinoEncInfo> entry : Map.of("hls-vod", vod, "hls-live", live).entrySet()) {
            String contentId = entry.getKey();
            CupertinoEncInfo encInfo = entry.getValue();
            assertEquals(2, encInfo.getEncMethod());
            assertEquals("com.apple.streamingkeydelivery", encInfo.getEncKeyFormat());
            assertEquals("1", encInfo.getEncKeyFormatVersion());
            assertEquals("skd://" + contentId, encInfo.getEncUrl());
            assertArrayEquals(kms.key(contentId, 0).key, encInfo.getEncKeyBytes());
            assertArrayEquals(kms.key(contentId, 0).iv, encInfo.getEncIVBytes());
            // The IV comes from the KMS and is not written into the chunklist.
            assertFalse(encInfo.isEncIVBytesInChunklist());
        }
    }

    @Test
    public void unreachableOrMissingKmsGivesRandomFallbackKeys() throws Exception {
        // KmsUrl points at a closed port, so the module has to build its own keys.
        DrmModule module = start("KmsUrl", closedPortUrl());
        CencInfo cencInfo = dashVod(module, "fallback-dash", 1);
        WidevinePSSH.WidevineCencHeader header = WidevinePSSH.WidevineCencHeader.parseFrom(cencInfo.getDRMs().get(WIDEVINE).getPsshData(false));
        // The fallback Widevine header names the content id "errorCid" and holds a 16-byte key id
        // that must equal the CencInfo KID, while the key bytes must differ from it.
        assertEquals("errorCid", header.getContentId().toStringUtf8());
        assertEquals(16, header.getKeyId(0).size());
        assertNotNull(((CencDRMInfoPlayready) cencInfo.getDRMs().get(PLAYREADY)).getPlayReadyKeyInfo().getChecksum());
        assertEquals("cenc", cencInfo.getScheme());
        assertArrayEquals(header.getKeyId(0).toByteArray(), cencInfo.getKID());
        assertEquals(16, cencInfo.getEncKeyBytes().length);
        assertFalse("the public key id is not the key", Arrays.equals(cencInfo.getKID(), cencInfo.getEncKeyBytes()));

        CupertinoEncInfo encInfo = new CupertinoEncInfo();
        module.onHTTPCupertinoEncryptionKeyVODChunk(new HTTPStreamerSessionCupertino("fallback-hls", app, "1"), null, encInfo, 1, 0);
        assertEquals("skd://errorCid", encInfo.getEncUrl());
        assertEquals(16, encInfo.getEncKeyBytes().length);
        assertEquals(16, encInfo.getEncIVBytes().length);

        // With no KmsUrl at all the fallback is used too, and the KMS never sees this content id.
        cencInfo = dashVod(start("KmsUrl", null), "fallback-no-kms-url", 1);
        assertTrue(cencInfo.getDRMs().containsKey(WIDEVINE));
        assertNull(kms.key("fallback-no-kms-url", 0));
    }

    @Test
    public void eachApplicationKeepsItsOwnSettings() throws Exception {
        DrmModule first = start();
        // The second start also replaces app, so the first module gets a session built on the
        // other application yet must still use its own KMS URL.
        start("KmsUrl", closedPortUrl());
        assertKmsKey("per-app", 0, dashVod(first, "per-app", 1));
    }

    @Test
    public void contentIdFromSeparatorMasterCidAndMapFile() throws Exception {
        // With the separator "-", the name "cidsep-720p" is cut to the content id "cidsep".
        assertKmsKey("cidsep", 0, dashVod(start("CidSeparatorRequired", "true", "MileZaCidSeparator", "-"), "cidsep-720p", 1));
        assertKmsKey("cidmaster", 0, dashVod(start("masterCid", "cidmaster"), "any-stream", 1));

        File mapFile = new File(home.newFolder("conf", "vod"), "map.properties");
        // Map lines are an exact name, a wildcard and a catch-all; the test expects "MyLive_1" to
        // match live* rather than *, so that pattern is not a case-sensitive prefix match.
        Files.writeString(mapFile.toPath(), "exact-stream={\"contentId\":\"cidexact\"}\nlive*={\"contentId\":\"cidwild\"}\n*={\"contentId\":\"cidstar\"}\n");
        DrmModule module = start("MileZaMapFile", "map.properties");
        assertKmsKey("cidexact", 0, dashVod(module, "exact-stream", 1));
        assertKmsKey("cidwild", 0, dashVod(module, "MyLive_1", 1));
        assertKmsKey("cidstar", 0, dashVod(module, "other-stream", 1));
    }

    @Test
    public void secondChunkIsCachedAndRotationGivesEachChunkItsPeriodKey() {
        DrmModule module = start();
        CencInfo first = dashVod(module, "cache-stream", 1);
        // Requests are counted before the second chunk; an unchanged count shows the key came from
        // the module's cache.
        int requests = kms.requestCount();
        CencInfo second = dashVod(module, "cache-stream", 2);
        assertEquals(requests, kms.requestCount());
        assertArrayEquals(first.getEncKeyBytes(), second.getEncKeyBytes());

        // The key-rotation=true query on the KmsUrl makes chunks 1 and 2 ask for periods 1 and 2,
        // each with its own KID.
        module = start("KmsUrl", kms.url() + "/cpix?key-rotation=true");
        CencInfo period1 = dashVod(module, "rotation-stream", 1);
        CencInfo period2 = dashVod(module, "rotation-stream", 2);
        assertKmsKey("rotation-stream", 1, period1);
        assertKmsKey("rotation-stream", 2, period2);
        assertFalse(HexFormat.of().formatHex(period1.getKID()).equals(HexFormat.of().formatHex(period2.getKID())));
    }

    @Test
    public void emptyKeyListThrowsAndBadSeparatorLeavesTheName() {
        // A packaging info with no content keys makes each of the three setters throw
        // CpixClientException.
        ContentPackagingInfo empty = new ContentPackagingInfo(Collections.emptyList());
        MileZaModule mileZaModule = new MileZaModule(new DrmModule());
        assertThrows(CpixClientException.class, () -> mileZaModule.setWidevineAndPlayReady(empty, new CencInfo()));
        assertThrows(CpixClientException.class, () -> mileZaModule.setWisePlay(empty, new CencInfo()));
        assertThrows(CpixClientException.class, () -> mileZaModule.setFairPlay(empty, new CupertinoEncInfo()));

        // With "#" as the separator, the whole name "badsep#720p" is kept as the content id.
        assertKmsKey("badsep#720p", 0, dashVod(start("CidSeparatorRequired", "true", "MileZaCidSeparator", "#"), "badsep#720p", 1));
    }
}
