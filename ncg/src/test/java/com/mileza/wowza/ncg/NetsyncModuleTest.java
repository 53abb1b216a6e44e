/*
 * Runs the same checks as the clear-key tests against the Netsync HLS module, whose key URLs on
 * the local KMS use the types ncghls_aes128 and ncghls_sampleaes. One KMS server lives from the
 * first test to the last, and each test makes fresh applications through start(). The module fills
 * a CupertinoEncInfo through the VOD or live hook, and assertKmsKey compares it with the key the
 * server gives for the content id at period 0. When the KMS can't be reached, the key URL is
 * instead built from HLSKeyPackUrl.
 */
package com.mileza.wowza.ncg;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.exception.CpixClientException;
import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.KmsServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.*;

public class NetsyncModuleTest {
    private static KmsServer kms;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Only the application from the latest start() is kept, and vod() builds every session from
     * it; after two start() calls, both modules see the second application.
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

    private NetsyncModule start(String... namesAndValues) {
        WMSProperties properties = new WMSProperties();
        properties.setProperty("KmsUrl", kms.url() + "/cpix");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        // The home is the test's own temporary folder, so map files from one test never reach
        // another.
        app = new ApplicationInstance("vod", home.getRoot().getPath(), properties);
        NetsyncModule module = new NetsyncModule();
        module.onAppStart(app);
        return module;
    }

    private CupertinoEncInfo vod(NetsyncModule module, String streamName) {
        CupertinoEncInfo encInfo = new CupertinoEncInfo();
        module.onHTTPCupertinoEncryptionKeyVODChunk(new HTTPStreamerSessionCupertino(streamName, app, "1"), null, encInfo, 1, 0);
        return encInfo;
    }

    private static void assertKmsKey(String contentId, int method, String keyType, CupertinoEncInfo encInfo) {
        KmsServer.Key key = kms.key(contentId, 0);
        assertNotNull("the KMS was asked for " + contentId, key);
        assertEquals(method, encInfo.getEncMethod());
        assertEquals("identity", encInfo.getEncKeyFormat());
        assertEquals(kms.url() + "/key/" + keyType + "/" + contentId, encInfo.getEncUrl());
        assertArrayEquals(key.key, encInfo.getEncKeyBytes());
        assertArrayEquals(key.iv, encInfo.getEncIVBytes());
        assertTrue(encInfo.isEncIVBytesInChunklist());
    }

    @Test
    public void vodChunkGetsNcgAes128OrSampleAesKey() {
        // Each start() makes a new application; only SampleAes=true turns method 1 with
        // ncghls_aes128 into method 2 with ncghls_sampleaes.
        assertKmsKey("ncg-aes", 1, "ncghls_aes128", vod(start(), "ncg-aes"));
        assertKmsKey("ncg-sample", 2, "ncghls_sampleaes", vod(start("SampleAes", "true"), "ncg-sample"));
    }

    @Test
    public void liveChunkThroughThePacketizer() {
        CupertinoEncInfo encInfo = new CupertinoEncInfo();
        // The live hook receives the application through a lambda and the stream name as a plain
        // string rather than a session.
        start().onHTTPCupertinoEncryptionKeyLiveChunk(() -> app, "ncg-live", encInfo, 7, 0);
        assertKmsKey("ncg-live", 1, "ncghls_aes128", encInfo);
    }

    @Test
    public void unreachableKmsGivesRandomKeyAtKeyPackagerUrl() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The port was free a moment ago and is now closed, so the KMS call fails; the URL below
        // is HLSKeyPackUrl plus sid=SITE7, filename ncg-fallback.mp4 without the vod/ folder and
        // cid ncg-fallback without .mp4.
        CupertinoEncInfo encInfo = vod(start("KmsUrl", "http://127.0.0.1:" + closedPort + "/cpix", "SiteID", "SITE7", "HLSKeyPackUrl", "https://packager.test/hls"), "vod/ncg-fallback.mp4");
        // Only the 16-byte length of the fallback key can be checked, since no KMS supplied it.
        assertEquals(16, encInfo.getEncKeyBytes().length);
        assertEquals("https://packager.test/hls?sid=SITE7&filename=ncg-fallback.mp4&cid=ncg-fallback", encInfo.getEncUrl());
        assertEquals(1, encInfo.getEncMethod());
    }

    @Test
    public void eachApplicationKeepsItsOwnSettingsAndKeysForTheSameStream() {
        NetsyncModule aes128 = start();
        NetsyncModule sampleAes = start("SampleAes", "true");
        // Here app belongs to the SampleAes module, yet the first module must still give method 1,
        // so each module keeps the settings from its own onAppStart. Both must match the one key
        // kms.key gives for ncg-shared, while their URLs differ by key type.
        assertKmsKey("ncg-shared", 1, "ncghls_aes128", vod(aes128, "ncg-shared"));
        assertKmsKey("ncg-shared", 2, "ncghls_sampleaes", vod(sampleAes, "ncg-shared"));
    }

    @Test
    public void contentIdFromSeparatorAndMapFile() throws Exception {
        assertKmsKey("ncgsep", 1, "ncghls_aes128", vod(start("CidSeparatorRequired", "true", "MileZaCidSeparator", "_"), "ncgsep_720p"));

        File mapFile = new File(home.newFolder("conf", "vod"), "map.properties");
        // Three entries: an exact name, a prefix ending in * and a lone * that matches any name.
        Files.writeString(mapFile.toPath(), "ncg-exact={\"contentId\":\"ncgexact\"}\nncg-live*={\"contentId\":\"ncgwild\"}\n*={\"contentId\":\"ncgstar\"}\n");
        NetsyncModule module = start("MileZaMapFile", "map.properties");
        assertKmsKey("ncgexact", 1, "ncghls_aes128", vod(module, "ncg-exact"));
        // ncg-live-2 matches both ncg-live* and *, and the prefix entry wins, giving ncgwild.
        assertKmsKey("ncgwild", 1, "ncghls_aes128", vod(module, "ncg-live-2"));
        assertKmsKey("ncgstar", 1, "ncghls_aes128", vod(module, "ncg-other"));
    }

    @Test
    public void emptyKeyListThrowsAndBadSeparatorLeavesTheName() {
        ContentPackagingInfo empty = new ContentPackagingInfo(Collections.emptyList());
        // setNcgHls is called through a MileZaModule wrapper with a key list that holds no entry
        // and must throw CpixClientException.
        assertThrows(CpixClientException.class, () -> new MileZaModule(new NetsyncModule()).setNcgHls(empty, new CupertinoEncInfo()));

        // With # as separator the name is left whole, so the KMS is asked for badsep#720p.
        assertKmsKey("badsep#720p", 1, "ncghls_aes128", vod(start("CidSeparatorRequired", "true", "MileZaCidSeparator", "#"), "badsep#720p"));
    }
}
