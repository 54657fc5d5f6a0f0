// Stand-in for the Tencent location SDK (its classes do not run on a JVM: no stack map frames,
// and an Android-only native library). Reports the newest last known position of Android's
// LocationManager, with the address from Android's Geocoder where it has one, once at the request
// and again every interval until the listener is removed (or once, for a single fresh fix);
// ERROR_UNKNOWN when there is no position.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TencentLocationManager {
    private static TencentLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> updates = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /** Returns 0: the request is taken. */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        Runnable update = new Runnable() {
            @Override
            public void run() {
                report(request, listener);
                if (updates.get(listener) == this) {
                    handler.postDelayed(this, request.interval);
                }
            }
        };
        updates.put(listener, update);
        handler.post(update);
        return 0;
    }

    /** One fix, reported on the looper's thread; returns 0: the request is taken. */
    public int requestSingleFreshLocation(TencentLocationRequest request, final TencentLocationListener listener, Looper looper) {
        removeUpdates(listener);
        final TencentLocationRequest single = request == null ? TencentLocationRequest.create() : request;
        Runnable fix = new Runnable() {
            @Override
            public void run() {
                if (updates.remove(listener) == this) {
                    report(single, listener);
                }
            }
        };
        updates.put(listener, fix);
        new Handler(looper).post(fix);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable update = updates.remove(listener);
        if (update != null) {
            handler.removeCallbacks(update);
        }
    }

    private void report(TencentLocationRequest request, TencentLocationListener listener) {
        Location newest = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, e.getMessage());
            return;
        }
        if (newest == null) {
            listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no known position");
            return;
        }
        listener.onLocationChanged(new Fix(newest, addressOf(newest, request.requestLevel)), TencentLocation.ERROR_OK, "OK");
    }

    private String addressOf(Location location, int requestLevel) {
        if (requestLevel == 0 || !Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                return found.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            // no address: the position alone is reported
        }
        return "";
    }

    private static final class Fix implements TencentLocation {
        private final Location location;
        private final String address;

        Fix(Location location, String address) {
            this.location = location;
            this.address = address;
        }

        @Override
        public double getLatitude() {
            return location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location.getLongitude();
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public String getProvider() {
            return location.getProvider();
        }

        @Override
        public float getAccuracy() {
            return location.getAccuracy();
        }

        @Override
        public float getBearing() {
            return location.getBearing();
        }
    }
}
