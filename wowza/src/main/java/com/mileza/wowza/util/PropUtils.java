/*
 * Wraps a Properties set whose values are JSON text, one entry per stream name or wildcard
 * pattern. The string constructor loads the entries, typically from text returned by readFile; get
 * parses one stream's value and returns a single field through JsonUtils, and keySearch picks the
 * wildcard key that fits a stream name. With the no-arg constructor props stays null, so get
 * returns null and keySearch throws.
 */
package com.mileza.wowza.util;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PropUtils {
    private WMSLogger logger = WMSLoggerFactory.getLogger(null);
    Properties props;



    public PropUtils() {

    }

    /**
     * Returns the file's text only; it does not load anything into props.
     */
    public String set(String filePath) throws Exception{
        return readFile(filePath);
    }

    /** 문자열로부터 Properties를 생성
     *
     * @param str
     * @throws IOException
     */
    public PropUtils(String str) throws IOException {
        props = new Properties();
        props.load(new StringReader(str));
    }

    @Override
    public String toString() {
        try{
            return props.toString();
        }catch (Exception e){
            return null;
        }
    }
    /**
     * Any exception, such as a missing stream entry or unparsable JSON, is swallowed and yields
     * null.
     */
    public String get(String streamName, String key) throws Exception{
        try{
            return JsonUtils.jsonNvl(JsonUtils.getStrToJson(props.getProperty(streamName)), key);

        }catch (Exception e){
            return null;
        }

    }

    /**
     * Keys are sorted as strings, so the first match in ascending order wins; a key that is only
     * "*" and keys without "*" are skipped.
     */
    public String keySearch(String streamName) throws Exception{
        String returnValue = null;
        Set<Object> keys = props.keySet();
        List keyList = Collections.list(Collections.enumeration(keys));
        Collections.sort(keyList);
        try {
            for (Object keyObject : keyList) {
                if(!"*".equals(keyObject.toString()) && keyObject.toString().contains("*")){
                    // Matching is a case-insensitive substring test after the stars are stripped,
                    // e.g. key "live*" becomes "live" and matches stream "MyLive_1".
                    if(streamName.toLowerCase().contains(keyObject.toString().replace("*","").toLowerCase())){
                        returnValue = keyObject.toString();
                        break;
                    }
                }
            }
            return returnValue;

        } catch (Exception e) {
            throw new Exception("keySearch ::" + streamName + " > " + e.getMessage(), e);
        }
    }


    /**
     * Sizes the buffer from the file length and decodes the bytes as UTF-8; the stream is closed
     * in finally even when reading fails.
     */
    public static String readFile(String filePath) throws Exception {
        FileInputStream fis = null;
        byte buf[] = null;

        try {
            File file = new File(filePath);

            fis = new FileInputStream(file);

            long len = file.length();
            buf = new byte[(int) len];
            fis.read(buf);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return (new String(buf, "UTF-8"));
    }
}
