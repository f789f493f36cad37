/* Stand-in for the AMap location SDK (location service, not rebuilt here): see AMapLocationClient. */
package com.amap.api.location;

import android.location.Location;

/**
 * Carries only an error code, error info, city and address beyond Location; the SDK's other
 * getters (province, district and more) are absent here.
 */
public class AMapLocation extends Location {
    private final int errorCode;
    private final String errorInfo;
    private final String city;
    private final String address;

    AMapLocation(Location fix, String city, String address) {
        super(fix);
        this.errorCode = 0;
        this.errorInfo = "success";
        this.city = city;
        this.address = address;
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.city = "";
        this.address = "";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }
}
