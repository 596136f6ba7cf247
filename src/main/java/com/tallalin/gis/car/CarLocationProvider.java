/*
 * Delivers device positions to a Callback. start() first reports a recent cached fix; then, if
 * fine-location permission is granted, it registers this listener for GPS and network updates
 * every 500 ms with no distance filter. Live fixes are passed through onLocationChanged unchanged.
 * The started flag makes repeated start and stop calls no-ops, and it is reset whenever
 * registration fails, so a later start can try again.
 */
package com.tallalin.gis.car;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Thin GPS/network location provider built directly on the Android framework's
 * {@link LocationManager}.
 */
final class CarLocationProvider implements LocationListener {

    interface Callback {
        void onLocation(Location location);
    }

    /** Update interval and distance for location requests. */
    private static final long MIN_TIME_MS = 500;
    private static final float MIN_DISTANCE_M = 0f;
    /**
     * lastKnown() ignores cached fixes older than 15 s.
     */
    private static final long MAX_LAST_KNOWN_AGE_MS = 15_000;
    /**
     * Fixes within 10 s of each other are compared by accuracy instead of by time.
     */
    private static final long ACCURACY_TIME_TOLERANCE_MS = 10_000;

    private final Context context;
    private final Callback callback;
    private boolean started;

    CarLocationProvider(Context context, Callback callback) {
        // Keeps the application context instead of the caller's, so this provider doesn't hold on
        // to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Checks fine location only; coarse permission alone counts as not granted.
     */
    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the best cached fix across enabled providers, or null.
     */
    static Location lastKnown(Context context) {
        try {
            LocationManager manager = manager(context);
            if (manager == null) return null;
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // A fix without accuracy can't be ranked, so it is skipped.
                if (location == null || !location.hasAccuracy()) continue;
                // Age is measured on the elapsed-realtime clock, so wall-clock changes don't
                // affect it; a negative age is rejected too.
                long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())
                        / 1_000_000L;
                if (ageMs < 0 || ageMs > MAX_LAST_KNOWN_AGE_MS) continue;
                // A fix replaces best when it is more than 10 s newer, or within 10 s and more
                // accurate. With best at t=0 s ±20 m, a fix at 5 s ±8 m wins, one at 12 s ±50 m
                // wins by being newer, and one at 5 s ±30 m loses.
                if (best == null
                        || location.getTime() > best.getTime() + ACCURACY_TIME_TOLERANCE_MS
                        || (Math.abs(location.getTime() - best.getTime()) <= ACCURACY_TIME_TOLERANCE_MS
                        && location.getAccuracy() < best.getAccuracy())) {
                    best = location;
                }
            }
            return best;
        } catch (SecurityException | IllegalArgumentException ignored) {
            // Missing permission or a bad provider gives null instead of an exception.
            return null;
        }
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    void start() {
        if (started) return;
        // Reported before the permission check, so a recent cached fix reaches the callback even
        // when live updates can't start.
        Location last = lastKnown(context);
        if (last != null) callback.onLocation(last);
        if (!hasPermission(context)) {
            started = false;
            return;
        }
        if (started) return;
        started = true;

        LocationManager manager = manager(context);
        if (manager == null) {
            started = false;
            return;
        }
        try {
            // GPS first, then the network provider as a fallback.
            if (manager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
            // When both providers exist, they feed the same listener, so the callback gets GPS and
            // network fixes interleaved.
            if (manager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                manager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            try {
                // Removes a GPS registration that succeeded before the network request failed.
                manager.removeUpdates(this);
            } catch (SecurityException ignoredStop) {
            }
            // Reset so that a later start() can try again.
            started = false;
        }
    }

    void stop() {
        if (!started) return;
        // Cleared first, so repeated calls return early even if removal throws.
        started = false;
        LocationManager manager = manager(context);
        if (manager == null) return;
        try {
            manager.removeUpdates(this);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Live fixes are forwarded as they are, without the age and accuracy filtering that
        // lastKnown() applies.
        callback.onLocation(location);
    }

    /**
     * Provider state changes are ignored.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
