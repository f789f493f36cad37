/*
 * Reads a stream into bytes and parses them as a JSON object. readAll closes the stream once it
 * has drained it, and streamToJson turns any read or parse error into null.
 */
package com.evrenor.evrenor.tools.NetRequestGroup;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetworkTools {

    /** The stream's UTF-8 text as a JSONObject; null when it is not one. */
    public static JSONObject streamToJson(InputStream stream) {
        try {
            return new JSONObject(new String(readAll(stream), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Package-private; NetRequest uses it to buffer a reply. The stream is closed only after a
     * complete read, not when read throws.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
