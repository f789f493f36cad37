/*
 * Writes and removes the login token under AppConfig.storage_login_token in the shared preferences
 * file. Both use apply, so the change is visible in memory at once and is written to disk in the
 * background.
 */
package com.evrenor.evrenor.tools.Helper;

import android.content.Context;

import com.evrenor.evrenor.tools.AppConfig;

/** Keeps the login token in local storage. */
public class LoginHelper {

    public static void saveLoginData(Context context, String token) {
        LocalStorageHelper.getStorage(context).edit().putString(AppConfig.storage_login_token, token).apply();
    }

    public static void logoutAction(Context context) {
        LocalStorageHelper.getStorage(context).edit().remove(AppConfig.storage_login_token).apply();
    }
}
