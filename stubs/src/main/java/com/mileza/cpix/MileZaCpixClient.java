/* Replacement of the CPIX client library (outside code that can't be had here): only the members the modules call. */
package com.mileza.cpix;

import com.mileza.cpix.dto.ContentPackagingInfo;
import com.mileza.cpix.dto.DrmType;
import com.mileza.cpix.dto.EncryptionScheme;
import com.mileza.cpix.dto.MultiDrmInfo;
import com.mileza.cpix.dto.TrackType;
import com.mileza.cpix.exception.CpixClientException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Posts a CPIX request for one content id to the KMS at kmsUrl and reads the content key and DRM
 * system data of its answer.
 */
public class MileZaCpixClient implements CpixClient {
    public static final String CPIX_NS = "urn:dashif:org:cpix";
    public static final String PSKC_NS = "urn:ietf:params:xml:ns:keyprov:pskc";

    private final String kmsUrl;

    public MileZaCpixClient(String kmsUrl) {
        this.kmsUrl = kmsUrl;
    }

    @Override
    public ContentPackagingInfo GetContentKeyInfoFromMileZaKMS(String contentId, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long periodIndex) throws CpixClientException {
        if (kmsUrl == null || kmsUrl.isBlank()) {
            throw new CpixClientException("KMS URL is not set.");
        }
        Document response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(kmsUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request(contentId, drmTypes, encryptionScheme, trackTypes, periodIndex).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new CpixClientException("KMS answered HTTP " + status + " for content id " + contentId + ".");
            }
            try (InputStream in = connection.getInputStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                response = factory.newDocumentBuilder().parse(in);
            }
        } catch (CpixClientException e) {
            throw e;
        } catch (Exception e) {
            throw new CpixClientException("KMS request to " + kmsUrl + " failed: " + e);
        }

        List<MultiDrmInfo> multiDrmInfos = new ArrayList<>();
        NodeList contentKeys = response.getElementsByTagNameNS(CPIX_NS, "ContentKey");
        NodeList drmSystems = response.getElementsByTagNameNS(CPIX_NS, "DRMSystem");
        for (int i = 0; i < contentKeys.getLength(); i++) {
            Element contentKey = (Element) contentKeys.item(i);
            String kid = contentKey.getAttribute("kid");
            Map<DrmType, String> drmData = new EnumMap<>(DrmType.class);
            for (int j = 0; j < drmSystems.getLength(); j++) {
                Element drmSystem = (Element) drmSystems.item(j);
                if (kid.equals(drmSystem.getAttribute("kid"))) {
                    String pssh = text(drmSystem, CPIX_NS, "PSSH");
                    drmData.put(DrmType.valueOf(drmSystem.getAttribute("systemId")), pssh != null ? pssh
                            : new String(Base64.getDecoder().decode(text(drmSystem, CPIX_NS, "URIExtXKey")), StandardCharsets.UTF_8));
                }
            }
            multiDrmInfos.add(new MultiDrmInfo(kid, text(contentKey, PSKC_NS, "PlainValue"), contentKey.getAttribute("explicitIV"), drmData));
        }
        if (multiDrmInfos.isEmpty()) {
            throw new CpixClientException("The KMS answer for content id " + contentId + " holds no key.");
        }
        return new ContentPackagingInfo(multiDrmInfos);
    }

    private static String request(String contentId, EnumSet<DrmType> drmTypes, EncryptionScheme encryptionScheme, EnumSet<TrackType> trackTypes, long periodIndex) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<cpix:CPIX xmlns:cpix=\"").append(CPIX_NS).append("\" contentId=\"").append(escape(contentId)).append("\">\n")
                .append("<cpix:ContentKeyList><cpix:ContentKey")
                .append(encryptionScheme == EncryptionScheme.NONE ? "" : " commonEncryptionScheme=\"" + encryptionScheme.name().toLowerCase() + "\"")
                .append("/></cpix:ContentKeyList>\n<cpix:DRMSystemList>");
        for (DrmType drmType : drmTypes) {
            xml.append("<cpix:DRMSystem systemId=\"").append(drmType.name()).append("\"/>");
        }
        xml.append("</cpix:DRMSystemList>\n");
        if (periodIndex != 0) {
            xml.append("<cpix:ContentKeyPeriodList><cpix:ContentKeyPeriod index=\"").append(periodIndex).append("\"/></cpix:ContentKeyPeriodList>\n");
        }
        xml.append("<cpix:ContentKeyUsageRuleList>");
        for (TrackType trackType : trackTypes) {
            xml.append("<cpix:ContentKeyUsageRule intendedTrackType=\"").append(trackType.name()).append("\"/>");
        }
        return xml.append("</cpix:ContentKeyUsageRuleList>\n</cpix:CPIX>\n").toString();
    }

    /**
     * Makes text safe inside an XML attribute value or element.
     */
    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String text(Element parent, String namespace, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
