/*
 * Returns fixed values: isSupportOaid is always false and getOaid always returns an empty string.
 */
package com.evrenor.evrenor.tools;

/** Device OAID (advertising id). No OAID service is bundled, so there is none. */
public class ApplicationUtils {

    public static boolean isSupportOaid() {
        return false;
    }

    public static String getOaid() {
        return "";
    }
}
