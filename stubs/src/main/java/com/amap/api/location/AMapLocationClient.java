/* Stand-in for the AMap location SDK (location service, not rebuilt here): reports the last fix Android's
   LocationManager has (GPS, then network), with city and address from Geocoder when the option asks for an
   address and Geocoder finds one (else empty). No fix gives a non-zero error code. One report for a
   once-location option, else one every interval on the main looper until stopLocation. */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            listener.onLocationChanged(locate());
            if (!option.isOnceLocation()) {
                handler.postDelayed(this, option.getInterval());
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    /**
     * Reads only cached last-known fixes and requests no new one, so with no earlier fix every
     * report fails, while the SDK obtains a position itself.
     */
    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            return new AMapLocation(12, "no location permission: " + e.getMessage());
        }
        if (fix == null) {
            return new AMapLocation(1, "no location fix");
        }
        String city = "";
        String address = "";
        if (option.isNeedAddress()) {
            try {
                // The address comes from Android's Geocoder, not from the SDK's own service.
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    city = a.getLocality() != null ? a.getLocality() : "";
                    address = a.getAddressLine(0) != null ? a.getAddressLine(0) : "";
                }
            } catch (IOException e) {
                // no geocoder service: the address stays empty
            }
        }
        return new AMapLocation(fix, city, address);
    }
}
