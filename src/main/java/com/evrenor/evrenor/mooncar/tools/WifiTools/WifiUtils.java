/*
 * Process-wide wrapper around WifiManager: getShare creates it once and every caller shares that
 * instance. It scans and reads results and connection info. It maps scan capabilities to a cipher
 * type, builds a WifiConfiguration from an SSID, password and that type, then adds and enables the
 * network. bindListen registers a WifiBroadCastReceiver on a context and unBindListen unregisters
 * it from the same context, so the two calls must be paired; only the latest binding is
 * remembered.
 */
package com.evrenor.evrenor.mooncar.tools.WifiTools;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * wifi工具：扫描、连接、监听wifi广播，全局共用一个实例
 */
public class WifiUtils {

    // 加密方式
    public enum WifiCipherType {
        NO_PASS, WEP, WPA
    }

    private static WifiUtils share;

    public WifiManager wifiManager;
    private Context listenContext;
    private WifiBroadCastReceiver receiver;

    private WifiUtils(Context context) {
        // The WifiManager comes from the first context passed to getShare; contexts passed later
        // are ignored.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiUtils getShare(Context context) {
        if (share == null) {
            share = new WifiUtils(context);
        }
        return share;
    }

    // 监听wifi开关、扫描结果、连接状态
    public void bindListen(Context context, WifiBroadCastReceiver receiver) {
        // Kept so unBindListen can unregister the same receiver from the same context; a second
        // bind overwrites both fields.
        this.listenContext = context;
        this.receiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unBindListen() {
        listenContext.unregisterReceiver(receiver);
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public void startScan() {
        // Results come later through SCAN_RESULTS_AVAILABLE_ACTION, reported by a bound receiver
        // as onGetScanResult.
        wifiManager.startScan();
    }

    public List<ScanResult> getScanResult() {
        return wifiManager.getScanResults();
    }

    // 按加密方式生成网络配置，密码为空时也可用于开放网络
    public static WifiConfiguration createWifiConfig(String ssid, String pwd, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration reads an unquoted SSID as hex, so the name is wrapped in quotes: net
        // becomes "net".
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case WEP:
                // Quoted, as with the SSID, so the key is taken as text rather than hex.
                config.wepKeys[0] = "\"" + pwd + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WPA:
                config.preSharedKey = "\"" + pwd + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // NO_PASS, an open network: the password is not used.
            default:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    // 从扫描结果的 capabilities 判断加密方式
    public static WifiCipherType getWifiCipher(String capabilities) {
        // WEP is checked first; capabilities without WEP, WPA or PSK, for example [ESS], count as
        // open, and WPA2 strings match through WPA.
        if (capabilities.contains("WEP")) {
            return WifiCipherType.WEP;
        } else if (capabilities.contains("WPA") || capabilities.contains("PSK")) {
            return WifiCipherType.WPA;
        }
        return WifiCipherType.NO_PASS;
    }

    // 保存并连接网络
    public void linkWifi(WifiConfiguration config) {
        int netId = wifiManager.addNetwork(config);
        // Passing true to enableNetwork disables the other configured networks so this one is
        // tried.
        wifiManager.enableNetwork(netId, true);
    }

    // getSSID 返回的名称带双引号，去掉
    public static String getNoQuotationMarksSSID(String ssid) {
        // Strips only when both ends are quotes; the length check keeps a single quote from
        // counting as both ends. "ab" becomes ab.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
