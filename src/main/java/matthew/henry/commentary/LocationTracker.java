/*
 * Delivers fused location updates to one listener and stores the newest fix in
 * JephthahSignify.lastLocation, where AdmobInterstitialAds reads it for ad requests.
 * startLocationUpdates registers a SoftLocationCallback built around this tracker.
 * stopLocationUpdates removes that callback and drops the listener. Only one shared instance is
 * used, created lazily by getInstance.
 */
package matthew.henry.commentary;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

public class LocationTracker extends LocationCallback {

    private static LocationTracker instance;
    private LocationUpdateListener listener;
    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    /**
     * Intervals are in milliseconds: a 5 s desired interval, at most one update per 20 s, and
     * updates may be batched for up to 30 s.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(5000L);
        request.setMaxWaitTime(30000L);
        request.setFastestInterval(20000L);
        return request;
    }

    /**
     * The listener receives the result before the stored location changes; a null listener is
     * skipped, but a non-null result is still stored.
     */
    @Override
    public void onLocationResult(final LocationResult result) {
        if (listener != null)
            listener.onLocationUpdate(result);   
        if (result != null) {
            JephthahSignify.lastLocation = result.getLastLocation();
        }

    }

    /**
     * Does nothing if updates were never started. If removal throws SecurityException, fusedClient
     * keeps its value, but the listener is still cleared.
     */
    public void stopLocationUpdates() {
        if (fusedClient != null) {
            try {
                fusedClient.removeLocationUpdates(locationCallback);
                fusedClient = null;
            }
            catch (SecurityException e) {

            }
            listener = null;
        }
    }

    /**
     * Location permission must already be granted because the lint check is suppressed; each call
     * replaces the listener, callback and client from the previous call.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates(Context context, LocationUpdateListener listener) {
        this.listener = listener;
        this.locationCallback = new SoftLocationCallback(this);
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
        this.fusedClient.requestLocationUpdates(createLocationRequest(), this.locationCallback, null);
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(LocationResult result);
    }
}
