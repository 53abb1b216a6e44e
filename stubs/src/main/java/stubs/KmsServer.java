/* KMS stand-in (the key server can't be had here): a small CPIX key server on 127.0.0.1. */
package stubs;

import com.mileza.cpix.MileZaCpixClient;
import com.mileza.cpix.dto.DrmType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;

import static com.mileza.cpix.MileZaCpixClient.CPIX_NS;
import static com.mileza.cpix.MileZaCpixClient.escape;

/**
 * Answers a CPIX request with one content key: a key id, a 16-byte key and a 16-byte IV, made at
 * random the first time a content id and period index are asked for and given again for the same
 * pair. Each requested DRM system gets a PSSH payload made from the system, key id and content id,
 * or an HLS key URI made from the content id.
 */
public class KmsServer {
    private static final EnumSet<DrmType> PSSH_SYSTEMS = EnumSet.of(DrmType.WIDEVINE, DrmType.PLAYREADY, DrmType.WISEPLAY);

    /**
     * A content key as the KMS made it.
     */
    public static final class Key {
        public final String keyId = UUID.randomUUID().toString();
        public final byte[] key = random16();
        public final byte[] iv = random16();
    }

    private final HttpServer server;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Starts serving on 127.0.0.1; port 0 takes a free one.
     */
    public KmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        KmsServer kms = new KmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("KMS stand-in serving CPIX at " + kms.url() + "/cpix");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The key made for this content id and period, or null when none was asked for.
     */
    public Key key(String contentId, long periodIndex) {
        return keys.get(contentId + "#" + periodIndex);
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element request = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            String contentId = request.getAttribute("contentId");
            if (contentId.isEmpty()) {
                status = 400;
                body = "The CPIX request names no content id.";
            } else {
                NodeList periods = request.getElementsByTagNameNS(CPIX_NS, "ContentKeyPeriod");
                long periodIndex = periods.getLength() == 0 ? 0 : Long.parseLong(((Element) periods.item(0)).getAttribute("index"));
                NodeList contentKeys = request.getElementsByTagNameNS(CPIX_NS, "ContentKey");
                String scheme = contentKeys.getLength() == 0 ? "" : ((Element) contentKeys.item(0)).getAttribute("commonEncryptionScheme");
                Key key = keys.computeIfAbsent(contentId + "#" + periodIndex, k -> new Key());
                System.out.println("content id " + contentId + ", period " + periodIndex + ": KID " + key.keyId.replace("-", "")
                        + ", key " + HexFormat.of().formatHex(key.key) + ", IV " + HexFormat.of().formatHex(key.iv));
                body = response(request, contentId, key, scheme);
            }
        } catch (Exception e) {
            status = 400;
            body = "Bad CPIX request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String response(Element request, String contentId, Key key, String scheme) {
        Base64.Encoder base64 = Base64.getEncoder();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<cpix:CPIX xmlns:cpix=\"").append(CPIX_NS).append("\" xmlns:pskc=\"").append(MileZaCpixClient.PSKC_NS)
                .append("\" contentId=\"").append(escape(contentId)).append("\">\n<cpix:ContentKeyList>")
                .append("<cpix:ContentKey kid=\"").append(key.keyId).append("\" explicitIV=\"").append(base64.encodeToString(key.iv)).append('"')
                .append(scheme.isEmpty() ? "" : " commonEncryptionScheme=\"" + escape(scheme) + "\"")
                .append("><cpix:Data><pskc:Secret><pskc:PlainValue>").append(base64.encodeToString(key.key))
                .append("</pskc:PlainValue></pskc:Secret></cpix:Data></cpix:ContentKey></cpix:ContentKeyList>\n<cpix:DRMSystemList>");
        NodeList drmSystems = request.getElementsByTagNameNS(CPIX_NS, "DRMSystem");
        for (int i = 0; i < drmSystems.getLength(); i++) {
            DrmType drmType = DrmType.valueOf(((Element) drmSystems.item(i)).getAttribute("systemId"));
            String data = PSSH_SYSTEMS.contains(drmType)
                    ? "<cpix:PSSH>" + base64.encodeToString((drmType + ":" + key.keyId + ":" + contentId).getBytes(StandardCharsets.UTF_8)) + "</cpix:PSSH>"
                    : "<cpix:URIExtXKey>" + base64.encodeToString(keyUri(drmType, contentId).getBytes(StandardCharsets.UTF_8)) + "</cpix:URIExtXKey>";
            xml.append("<cpix:DRMSystem kid=\"").append(key.keyId).append("\" systemId=\"").append(drmType).append("\">").append(data).append("</cpix:DRMSystem>");
        }
        return xml.append("</cpix:DRMSystemList>\n</cpix:CPIX>\n").toString();
    }

    /**
     * FairPlay's skd URI, or for the other HLS key types a URI on this KMS naming the type and content id.
     */
    private String keyUri(DrmType drmType, String contentId) {
        return drmType == DrmType.FAIRPLAY ? "skd://" + contentId : url() + "/key/" + drmType.name().toLowerCase() + "/" + contentId;
    }

    private static byte[] random16() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
