package com.mileza.wowza.util;

import java.util.HashMap;
import java.util.Map;

public class Util {

    /**
     * The last segment of a '/' or '\' separated path: "vod/movie.mp4" gives "movie.mp4".
     */
    public static String getFilenameFromFilePath(String filePath) {
        String[] segments = filePath.replace('\\', '/').split("/");
        // split drops trailing empty parts, so "vod/" gives "vod". "/" splits to nothing and is
        // returned unchanged, and "" gives "".
        return segments.length < 1 ? filePath : segments[segments.length - 1];
    }

    /**
     * The last segment of the path without its last extension: "vod/movie.mp4" gives "movie".
     */
    public static String getStreamNameToCid(String filePath) {
        String filename = getFilenameFromFilePath(filePath);
        int sepaIndex = filename.lastIndexOf(".");
        // Only the last dot counts: "a.b.mp4" gives "a.b", and ".hidden" gives "".
        return sepaIndex > -1 ? filename.substring(0, sepaIndex) : filename;
    }

    /**
     * The URL's query parameters, or null where the URL is null or has no query.
     */
    public static Map<String, String> getUrlQueryMap(String url) {
        int queryIndex = url == null ? -1 : url.indexOf('?');
        if (queryIndex < 0) {
            return null;
        }
        Map<String, String> queryMap = new HashMap<>();
        // Names and values are not URL-decoded, and a repeated name keeps its last value.
        // "x?a&b=1=2" gives a="" and b="1=2", and "x?" gives {"":""}.
        for (String parameter : url.substring(queryIndex + 1).split("&")) {
            String[] nameValue = parameter.split("=", 2);
            queryMap.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        return queryMap;
    }
}
