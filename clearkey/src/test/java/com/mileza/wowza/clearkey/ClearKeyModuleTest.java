/*
 * Exercises the clear-key HLS module against one local KMS server, started for the whole class on
 * a port the system picks. Each test calls start() to build an application from property pairs and
 * run onAppStart, then vod() or the live hook to have the module fill a CupertinoEncInfo.
 * assertKmsKey then checks the method, key format, key URL, key and IV against what the server
 * gives for the content id at period 0.
 */
package com.mileza.wowza.clearkey;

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

public class ClearKeyModuleTest {
    private static KmsServer kms;

    /**
     * A new empty folder for each test serves as the vhost home; the map-file test writes
     * conf/vod/map.properties inside it.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private ApplicationInstance app;

    @BeforeClass
    public static void startKms() throws Exception {
        kms = new KmsServer(0);
    }

    @AfterClass
    public static void stopKms() {
        kms.stop();
    }

    /**
     * KmsUrl is set before the pairs, so a KmsUrl pair replaces it, as the unreachable-KMS test
     * does; pairs must come in an even count or namesAndValues[i + 1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private ClearKeyModule start(String... namesAndValues) {
        WMSProperties properties = new WMSProperties();
        properties.setProperty("KmsUrl", kms.url() + "/cpix");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        // The application is named vod, which is why the map file goes under conf/vod of the home
        // folder.
        app = new ApplicationInstance("vod", home.getRoot().getPath(), properties);
        ClearKeyModule module = new ClearKeyModule();
        module.onAppStart(app);
        return module;
    }

    private CupertinoEncInfo vod(ClearKeyModule module, String streamName) {
        CupertinoEncInfo encInfo = new CupertinoEncInfo();
        module.onHTTPCupertinoEncryptionKeyVODChunk(new HTTPStreamerSessionCupertino(streamName, app, "1"), null, encInfo, 1, 0);
        return encInfo;
    }

    /**
     * Fails with the message when kms.key gives null; otherwise the module must have copied that
     * key and IV and set the URL to the server's /key/<keyType>/<contentId>, for example
     * /key/aes128/ck-aes.
     */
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
    public void vodChunkGetsAes128OrSampleAesKey() {
        assertKmsKey("ck-aes", 1, "aes128", vod(start(), "ck-aes"));
        assertKmsKey("ck-sample", 2, "sampleaes", vod(start("SampleAes", "true"), "ck-sample"));
    }

    @Test
    public void liveChunkThroughThePacketizer() {
        CupertinoEncInfo encInfo = new CupertinoEncInfo();
        start().onHTTPCupertinoEncryptionKeyLiveChunk(() -> app, "ck-live", encInfo, 7, 0);
        assertKmsKey("ck-live", 1, "aes128", encInfo);
    }

    @Test
    public void unreachableKmsGivesRandomKeyAtLicenseUrl() throws Exception {
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there, so the module's KMS request fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // From vod/ck-fallback.mp4 the URL check below expects filename ck-fallback.mp4 without
        // the folder and cid ck-fallback without the extension, after LicenseUrl and sid=SITE7.
        CupertinoEncInfo encInfo = vod(start("KmsUrl", "http://127.0.0.1:" + closedPort + "/cpix", "SiteID", "SITE7", "LicenseUrl", "https://license.test/clearkey"), "vod/ck-fallback.mp4");
        assertEquals(16, encInfo.getEncKeyBytes().length);
        assertEquals("https://license.test/clearkey?sid=SITE7&filename=ck-fallback.mp4&cid=ck-fallback", encInfo.getEncUrl());
        assertEquals(1, encInfo.getEncMethod());
    }

    @Test
    public void eachApplicationKeepsItsOwnSettingsAndKeysForTheSameStream() {
        ClearKeyModule aes128 = start();
        ClearKeyModule sampleAes = start("SampleAes", "true");
        assertKmsKey("ck-shared", 1, "aes128", vod(aes128, "ck-shared"));
        assertKmsKey("ck-shared", 2, "sampleaes", vod(sampleAes, "ck-shared"));
    }

    @Test
    public void contentIdFromSeparatorAndMapFile() throws Exception {
        // With separator _, the name cksep_720p is cut at the separator and the KMS is asked for
        // cksep.
        assertKmsKey("cksep", 1, "aes128", vod(start("CidSeparatorRequired", "true", "MileZaCidSeparator", "_"), "cksep_720p"));

        File mapFile = new File(home.newFolder("conf", "vod"), "map.properties");
        Files.writeString(mapFile.toPath(), "ck-exact={\"contentId\":\"ckexact\"}\nck-live*={\"contentId\":\"ckwild\"}\n*={\"contentId\":\"ckstar\"}\n");
        ClearKeyModule module = start("MileZaMapFile", "map.properties");
        // ck-exact and ck-live-2 also match the lone *, so exact and prefix entries must win over
        // the catch-all.
        assertKmsKey("ckexact", 1, "aes128", vod(module, "ck-exact"));
        assertKmsKey("ckwild", 1, "aes128", vod(module, "ck-live-2"));
        assertKmsKey("ckstar", 1, "aes128", vod(module, "ck-other"));
    }

    @Test
    public void emptyKeyListThrowsAndBadSeparatorLeavesTheName() {
        ContentPackagingInfo empty = new ContentPackagingInfo(Collections.emptyList());
        // setClearKey is called directly through a MileZaModule wrapper; a ContentPackagingInfo
        // with no MultiDrmInfo must raise CpixClientException.
        assertThrows(CpixClientException.class, () -> new MileZaModule(new ClearKeyModule()).setClearKey(empty, new CupertinoEncInfo()));

        assertKmsKey("badsep#720p", 1, "aes128", vod(start("CidSeparatorRequired", "true", "MileZaCidSeparator", "#"), "badsep#720p"));
    }
}
