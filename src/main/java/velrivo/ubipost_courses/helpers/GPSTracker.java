/*
 * Location listener that keeps only the last latitude and longitude it was given, for readers such
 * as SignatureActivity.
 */
package velrivo.ubipost_courses.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last position given by the location updates (MainActivity.gps).
 */
public class GPSTracker implements LocationListener {

    /**
     * 0 until the first fix, so a change queued before any fix carries 0, 0.
     */
    private double latitude = 0;
    private double longitude = 0;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix overwrites the stored pair; older fixes are not kept.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Status and provider changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
