/* Stand-in for the AMap location SDK (location service, not rebuilt here): see AMapLocationClient. */
package com.amap.api.location;

public class AMapLocationClientOption {
    /**
     * Each enum holds a single constant; the SDK defines more.
     */
    public enum AMapLocationPurpose { Transport }

    public enum AMapLocationMode { Battery_Saving }

    private boolean onceLocation;
    private boolean needAddress = true;
    private long interval = 2000;

    /**
     * Purpose, mode, mock and latest-fix settings are dropped here, while the SDK applies them.
     */
    public void setLocationPurpose(AMapLocationPurpose purpose) {
    }

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setMockEnable(boolean enable) {
    }

    public void setOnceLocationLatest(boolean latest) {
    }

    public void setOnceLocation(boolean once) {
        onceLocation = once;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public void setNeedAddress(boolean need) {
        needAddress = need;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public long getInterval() {
        return interval;
    }
}
