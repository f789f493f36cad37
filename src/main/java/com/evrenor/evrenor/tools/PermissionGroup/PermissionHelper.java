/*
 * Links each pending permission request to its callback through a request code. checkPermission
 * answers at once when everything is granted. Otherwise it stores the callback under a fresh code
 * and asks the system; onRequestPermissionsResult, fed from the Activity, removes the callback and
 * reports the result. The map and counter are static and shared by all activities, guarded by
 * synchronizing on the map.
 */
package com.evrenor.evrenor.tools.PermissionGroup;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permissions. The Activity must forward its onRequestPermissionsResult to
 * onRequestPermissionsResult here.
 */
public class PermissionHelper {

    /**
     * An entry stays until its result is forwarded; a result that never arrives leaves its
     * callback in the map.
     */
    private static final Map<Integer, PermissionCheckEvent> events = new HashMap<>();
    /**
     * Counts up from 1000 so each request gets its own code.
     */
    private static int nextRequestCode = 1000;

    /**
     * Calls permissionSuccess on the UI thread when all are granted; otherwise asks for them on the
     * UI thread and answers when the result is forwarded.
     */
    public static void checkPermission(final Activity activity, final PermissionCheckEvent event, final String... permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            // One missing permission is enough to request the whole set again, including those
            // already granted.
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    event.permissionSuccess();
                }
            });
            return;
        }
        final int requestCode;
        synchronized (events) {
            // The code is taken and registered under one lock, so two threads never share a code.
            requestCode = nextRequestCode++;
            events.put(requestCode, event);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(permissions, requestCode);
            }
        });
    }

    /** Answers the request that requestCode belongs to: success if all were granted. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCheckEvent event;
        synchronized (events) {
            // Removed rather than read, so a repeated result for the same code is ignored.
            event = events.remove(requestCode);
        }
        if (event == null) {
            return;
        }
        // Empty results mean the request was cancelled.
        boolean allGranted = grantResults.length > 0;
        // Any single denial fails the request as a whole: results {GRANTED, DENIED} give
        // permissionFailed.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            event.permissionSuccess();
        } else {
            event.permissionFailed();
        }
    }
}
