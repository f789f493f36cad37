/*
 * Opens the app's private SharedPreferences file named by AppConfig.storage_name_app. LoginHelper
 * goes through it, so the token lives in that file.
 */
package com.evrenor.evrenor.tools.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrenor.evrenor.tools.AppConfig;

/** The app's one SharedPreferences file. */
public class LocalStorageHelper {

    public static SharedPreferences getStorage(Context context) {
        return context.getSharedPreferences(AppConfig.storage_name_app, Context.MODE_PRIVATE);
    }
}
