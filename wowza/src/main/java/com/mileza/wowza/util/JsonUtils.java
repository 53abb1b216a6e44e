package com.mileza.wowza.util;

import org.json.JSONObject;

/**
 * Reads the JSON objects that are the values of a map file, such as {"contentId":"movie-01"}.
 */
public class JsonUtils {

    /**
     * Throws org.json's JSONException when str is not a JSON object.
     */
    public static JSONObject getStrToJson(String str) {
        return new JSONObject(str);
    }

    /**
     * The key's value as a string, or null when the object has none.
     */
    public static String jsonNvl(JSONObject json, String key) {
        // A non-string value comes back as its text, so {"n":5} gives "5".
        return json.optString(key, null);
    }
}
