/*
 * Receives Wi-Fi system broadcasts and passes each of three actions to one WifiEvent method,
 * unpacking the intent extras first. Which actions arrive depends on the IntentFilter used at
 * registration, as WifiUtils.bindListen sets up; any other action is ignored.
 */
package com.evrenor.evrenor.mooncar.tools.WifiTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * wifi广播接收，转给 WifiEvent
 */
public class WifiBroadCastReceiver extends BroadcastReceiver {

    public interface WifiEvent {
        // WifiManager.WIFI_STATE_xxx
        void onWifiStateChange(int state);

        void onGetScanResult();

        void onNetworkStateChange(NetworkInfo.DetailedState state);
    }

    private WifiEvent event;

    public WifiBroadCastReceiver(WifiEvent event) {
        this.event = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // WIFI_STATE_UNKNOWN is passed when the intent lacks the state extra.
            event.onWifiStateChange(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // Carries no data; the listener fetches the list itself, for example through
            // WifiUtils.getScanResult.
            event.onGetScanResult();
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            event.onNetworkStateChange(info.getDetailedState());
        }
    }
}
