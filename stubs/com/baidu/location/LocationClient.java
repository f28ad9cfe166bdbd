// Stand-in for the location SDK's LocationClient (com.baidu.location): once started, it reads the phone's GPS fix
// from the host's LocationManager every scan span and hands it to the registered listeners as a BDLocation, on the
// main thread. No fix (GPS off, none yet, or not allowed) means no callback. Coordinates are passed on as they are.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            Location fix = lastGpsFix();
            if (fix != null) {
                BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            } else {
                started = false;
            }
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private Location lastGpsFix() {
        try {
            // Unlike Baidu's LocationClient, which also locates by Wi-Fi and cell network and
            // calls back with an error location type when it fails, this stub reads the GPS
            // provider alone.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return null;
            }
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void setLocOption(LocationClientOption locationClientOption) {
        option = locationClientOption;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(scan);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    public boolean isStarted() {
        return started;
    }
}
