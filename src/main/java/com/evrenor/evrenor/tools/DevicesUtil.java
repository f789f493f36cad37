/*
 * Produces device identifier strings. getIdfa returns the OAID from ApplicationUtils unchanged
 * when it is supported and non-empty; otherwise getUniqueId tries getIMEI, falls back to the
 * Android ID if that throws, and returns the md5 of whichever it got. getIMEI reads slot 0 then
 * slot 1 by reflection and uses the deprecated getDeviceId when both are empty or reflection
 * fails. getUUID stands apart, building a UUID from Build field lengths and the serial.
 */
package com.evrenor.evrenor.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class DevicesUtil {
    /**
     * 返回应该使用的设备 Id
     */
    public static String getIdfa(Activity activity) {

        String deviceId = null;

        System.out.println("oaid 的值为：" + ApplicationUtils.getOaid());
        System.out.println("oaid 是否为空：" + ApplicationUtils.getOaid().isEmpty());

        // Both checks must hold; a supported but empty OAID drops to the IMEI path, and unlike
        // that path the OAID is not hashed.
        if (ApplicationUtils.isSupportOaid() && !ApplicationUtils.getOaid().isEmpty()) {
            deviceId = ApplicationUtils.getOaid();
            System.out.println("支持oaid，返回oaid，值为：" + deviceId);
        } else {
            deviceId = getUniqueId(activity);
        }
        return deviceId;
    }

    /**
     * 获取设备 Id  如果报错返回 AndroidId，结果经过 md5
     */
    public static String getUniqueId(Context context) {

        String uniqueId;
        try {
            uniqueId = getIMEI(context);
            System.out.println("imei 值： " + uniqueId);
            System.out.println("imei转md5：" + AppUtils.md5(uniqueId));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from getIMEI outside the three reflection exceptions it catches lands
            // here and switches the source to the Android ID.
            uniqueId = getAndroidId(context);
        }
        return AppUtils.md5(uniqueId);
    }

    /**
     * 获取 IMEI（仅适用于手机因为是通过 getSystemService 获取）如果 IMEI 获取不到返回 getDeviceId
     */
    public static String getIMEI(Context context) {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String imei1 = null;
            String imei2 = null;
            try {
                // getImei(int) is found by reflection and called with slot indexes 0 and 1; a
                // missing method or a failing call goes to the catch below.
                @SuppressLint("MissingPermission") Method getImei = telephonyManager.getClass().getMethod("getImei", int.class);
                imei1 = (String) getImei.invoke(telephonyManager, 0);
                imei2 = (String) getImei.invoke(telephonyManager, 1);

                if (!TextUtils.isEmpty(imei1)) {
                    imei = imei1;
                    System.out.println("不支持oaid，返回imei，值为：" + imei);
                } else if (!TextUtils.isEmpty(imei2)) {
                    //第一个卡槽没有 IMEI 时使用第二个
                    imei = imei2;
                    System.out.println("不支持oaid，返回imei，值为：" + imei);
                } else {
                    //noinspection deprecation
                    System.out.println("不支持oaid，不支持imei，返回DeviceId，值为：" + telephonyManager.getDeviceId());
                    //noinspection deprecation
                    return telephonyManager.getDeviceId();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
                System.out.println("不支持oaid，不支持imei，返回DeviceId，值为：" + telephonyManager.getDeviceId());
                //noinspection deprecation
                return telephonyManager.getDeviceId();
            }
        }
        return imei;
    }

    /**
     * 获取 Android Id
     */
    public static String getAndroidId(Context context) {
        String mAndroidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);//获取mAndroidID
        System.out.println("拿到AndroidId: " + mAndroidID);
        return mAndroidID;
    }

    /**
     * 获取UUID
     */
    @SuppressLint("HardwareIds")
    public static String getUUID() {
        // The prefix below is "35" plus one digit per Build field, its length mod 10, so 13 fields
        // give 15 characters; a BOARD of length 12 adds the digit 2.
        String serial;
        //硬件标签
        String m_szDevIDShort = "35" +
                //主板
                Build.BOARD.length() % 10 +
                //系统定制商
                Build.BRAND.length() % 10 +
                //cpu指令集
                Build.CPU_ABI.length() % 10 +
                //设备参数
                Build.DEVICE.length() % 10 +
                //显示屏参数
                Build.DISPLAY.length() % 10 +
                //主机名
                Build.HOST.length() % 10 +
                //修订版本列表
                Build.ID.length() % 10 +
                //硬件制造商
                Build.MANUFACTURER.length() % 10 +
                //型号
                Build.MODEL.length() % 10 +
                //硬件名
                Build.PRODUCT.length() % 10 +
                //描述Build的标签
                Build.TAGS.length() % 10 +
                //Builder类型
                Build.TYPE.length() % 10 +
                //USER名
                Build.USER.length() % 10; //13 位
        try {
            // If reading SERIAL or its toString fails, the catch uses the fixed text "serial", so
            // the result then varies only with the Build digits.
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The high half is the prefix's hashCode and the low half the serial's, each an int
            // widened to long with its sign, so equal fields give an equal UUID.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            //serial需要一个初始化
            serial = "serial"; // 随便一个初始化
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

}
