/*
 * Bound service that listens to network and GPS location updates and passes filtered fixes to one
 * registered callback. Clients bind through LocalBinder, set the callback, and call startUpdates
 * and stopUpdates. onCreate obtains the LocationManager that startUpdates needs, and onDestroy
 * stops updates. The shared listener keeps the last accepted fix and accepts a new one when it is
 * far enough apart in time, clearly more accurate, or far enough away.
 */
package com.solsalor.csg.mobilereader;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public class LocationService extends Service {

    public static final String SERVICE_TAG = "0AA1032D";

    private final LocalBinder binder = new LocalBinder();
    /**
     * 30000 ms is both the minimum time asked of each provider and the time window the listener
     * uses to accept fixes.
     */
    private volatile long updateIntervalMillis = 30000;
    private volatile LocationManager locationManager;
    private volatile Location lastLocation;
    /**
     * Set if either provider registration succeeds; one removeUpdates call then drops the listener
     * from both.
     */
    private volatile boolean updating;
    private LocationCallback locationCallback;

    public interface LocationCallback {
        void onLocation(Location location);
    }

    public class LocalBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    public long getUpdateIntervalMillis() {
        return updateIntervalMillis;
    }

    public void startUpdates() {
        // The guard prevents registering twice. Each provider is tried on its own, so a missing
        // provider or a missing permission for one does not stop the other.
        if (!updating && locationManager != null) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMillis, 0f, locationListener);
                updating = true;
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
                //No permissions to get the network location of the device.
            }

            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMillis, 0f, locationListener);
                updating = true;
            } catch (IllegalArgumentException e) {
            } catch (SecurityException e) {
                //No permissions to get the GPS location of the device.
            }
        }
    }

    public void setLocationCallback(LocationCallback callback) {
        locationCallback = callback;
    }

    public void stopUpdates() {
        if (updating) {
            locationManager.removeUpdates(locationListener);
            updating = false;
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Do Nothing
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Do Nothing
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Do Nothing
        }

        @Override
        public void onLocationChanged(android.location.Location newLocation) {
            boolean shouldUseLocation = false;
            // With a 30000 ms interval, a fix more than 28000 ms newer than the last one is always
            // accepted.
            if (lastLocation == null ||
                    newLocation.getTime() - lastLocation.getTime() > updateIntervalMillis - 2000L) {
                shouldUseLocation = true;
            } else {
                // Within the window, the branches are tried in order. A non-GPS fix that replaces
                // a GPS fix is rejected if its accuracy radius is larger. Otherwise the distance
                // test d > accuracy + 0.2d reduces to d > 1.25 × accuracy, so with 40 m accuracy
                // the fix must be more than 50 m away.
                if (lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER) &&
                        !newLocation.getProvider().equals(LocationManager.GPS_PROVIDER) &&
                        newLocation.getAccuracy() > lastLocation.getAccuracy()) {
                    // Don't prefer later network locations that are less accurate than the current one
                } else if (newLocation.hasAccuracy() && lastLocation.hasAccuracy() &&
                        newLocation.getAccuracy() <= lastLocation.getAccuracy() / 2) {
                    // Example: if the last accuracy was 40 m, a new fix of 20 m or better is
                    // accepted.
                    shouldUseLocation = true;
                } else if (newLocation.distanceTo(lastLocation) > newLocation.getAccuracy() + 0.2 * newLocation.distanceTo(lastLocation)) {
                    // true if new location more than 20% radii different apart
                    shouldUseLocation = true;
                }
            }

            if (shouldUseLocation) {
                lastLocation = newLocation;
                // An accepted fix is stored even when no callback is set.
                if (locationCallback != null) {
                    locationCallback.onLocation(lastLocation);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder, which exposes this service instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is not
     * used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if service is killed, restart
        return START_STICKY;
    }

}
