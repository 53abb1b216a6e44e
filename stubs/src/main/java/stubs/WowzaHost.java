/* Example host (the media server can't be had here): does the server's part for one module, with the stand-in's classes. */
package stubs;

import com.wowza.wms.application.ApplicationInstance;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.client.IClient;
import com.wowza.wms.drm.cenc.CencDRMInfoPlayready;
import com.wowza.wms.drm.cenc.CencInfo;
import com.wowza.wms.drm.cenc.ICencDRMInfo2;
import com.wowza.wms.drm.playready.PlayReadyKeyInfo;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.wowza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.wowza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

/**
 * Arguments: module class, application name, vhost home path, application properties file, then
 * one or more handler calls written method:streamName:chunkId.
 */
public class WowzaHost {
    /**
     * Runs the module in one process in a fixed order, where the server drives it by its own
     * events: properties come from a file, onAppStart is called once, then each handler call from
     * the arguments, then onAppStop.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: WowzaHost <module class> <application> <vhost home> <properties file> <method>[:<stream name>[:<chunk id>]]...");
            System.exit(2);
        }
        WMSProperties properties = new WMSProperties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[3]))) {
            properties.load(reader);
        }
        IApplicationInstance appInstance = new ApplicationInstance(args[1], args[2], properties);
        Object module = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        module.getClass().getMethod("onAppStart", IApplicationInstance.class).invoke(module, appInstance);

        for (int i = 4; i < args.length; i++) {
            String[] call = args[i].split(":", 3);
            String streamName = call.length > 1 ? call[1] : "";
            long chunkId = call.length > 2 ? Long.parseLong(call[2]) : 0;
            Method method = null;
            // Handlers are matched by name only; where several public methods share a name, the
            // last one getMethods lists is called, and the JVM leaves that order unspecified.
            for (Method candidate : module.getClass().getMethods()) {
                if (candidate.getName().equals(call[0])) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw new IllegalArgumentException(args[0] + " has no handler " + call[0]);
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int j = 0; j < types.length; j++) {
                values[j] = argument(types[j], appInstance, streamName, chunkId, "session-" + i);
            }
            System.out.println("== " + args[i]);
            method.invoke(module, values);
            for (Object value : values) {
                print(value);
            }
        }
        module.getClass().getMethod("onAppStop", IApplicationInstance.class).invoke(module, appInstance);
    }

    /**
     * Each argument is built from its parameter type alone, with fixed values the server would not
     * give: each int is 0, IClient and IMediaStream report ids of 1, and any type not listed, such
     * as a vhost, gets null.
     */
    private static Object argument(Class<?> type, IApplicationInstance appInstance, String streamName, long chunkId, String sessionId) {
        if (type == HTTPStreamerSessionCupertino.class) {
            return new HTTPStreamerSessionCupertino(streamName, appInstance, sessionId);
        } else if (type.isAssignableFrom(HTTPStreamerSessionMPEGDash.class)) {
            return new HTTPStreamerSessionMPEGDash(streamName, appInstance, sessionId);
        } else if (type == ILiveStreamPacketizer.class) {
            return (ILiveStreamPacketizer) () -> appInstance;
        } else if (type == String.class) {
            return streamName;
        } else if (type == CencInfo.class) {
            return new CencInfo();
        } else if (type == CupertinoEncInfo.class) {
            return new CupertinoEncInfo();
        } else if (type == long.class) {
            return chunkId;
        } else if (type == int.class) {
            return 0;
        } else if (type == IClient.class) {
            return (IClient) () -> 1;
        } else if (type == IMediaStream.class) {
            return new IMediaStream() {
                public int getSrc() {
                    return 1;
                }

                public String getName() {
                    return streamName;
                }

                public int getClientId() {
                    return 1;
                }
            };
        }
        return null;
    }

    private static void print(Object value) {
        if (value instanceof CencInfo) {
            CencInfo cencInfo = (CencInfo) value;
            System.out.println("scheme: " + cencInfo.getScheme());
            System.out.println("KID: " + hex(cencInfo.getKID()));
            System.out.println("key: " + hex(cencInfo.getEncKeyBytes()));
            for (Map.Entry<String, ICencDRMInfo2> drm : cencInfo.getDRMs().entrySet()) {
                byte[] pssh = drm.getValue().getPsshData(false);
                System.out.println("DRM " + drm.getKey() + " PSSH: " + (pssh == null ? null : Base64.getEncoder().encodeToString(pssh)));
                if (drm.getValue() instanceof CencDRMInfoPlayready) {
                    PlayReadyKeyInfo keyInfo = ((CencDRMInfoPlayready) drm.getValue()).getPlayReadyKeyInfo();
                    System.out.println("PlayReady license URL: " + keyInfo.getLicenseURL() + ", checksum: " + hex(keyInfo.getChecksum()));
                }
            }
        } else if (value instanceof CupertinoEncInfo) {
            CupertinoEncInfo encInfo = (CupertinoEncInfo) value;
            System.out.println("method: " + encInfo.getEncMethod() + ", key format: " + encInfo.getEncKeyFormat() + ", version: " + encInfo.getEncKeyFormatVersion());
            System.out.println("URL: " + encInfo.getEncUrl());
            System.out.println("key: " + hex(encInfo.getEncKeyBytes()));
            System.out.println("IV: " + hex(encInfo.getEncIVBytes()) + ", IV in chunklist: " + encInfo.isEncIVBytesInChunklist());
        }
    }

    private static String hex(byte[] bytes) {
        return bytes == null ? null : HexFormat.of().formatHex(bytes);
    }
}
