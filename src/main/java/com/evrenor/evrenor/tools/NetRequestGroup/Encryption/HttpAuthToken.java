/*
 * Encodes one form field with URLEncoder in UTF-8, so a space becomes + and an & or = inside a
 * value cannot split fields. NetRequest.encryptionRequest joins such fields with &.
 */
package com.evrenor.evrenor.tools.NetRequestGroup.Encryption;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Builds the form arguments of a NetRequest. */
public class HttpAuthToken {

    /** One form argument, "key=value", both URL-encoded (a null value is sent empty). */
    public static String getStringArg(String key, String value) {
        try {
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
