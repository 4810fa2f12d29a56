/*
 * Wraps another LocationCallback through a SoftReference and forwards availability and result
 * events to it while it is still reachable. The garbage collector may clear the soft reference
 * under memory pressure; after that, events still arrive here but are silently dropped. The
 * wrapper therefore does not by itself keep the inner callback alive.
 */
package matthew.henry.commentary;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.SoftReference;

public class SoftLocationCallback extends LocationCallback {
    private final SoftReference<LocationCallback> locationCallbackRef;

    public SoftLocationCallback(LocationCallback locationCallback) {
        this.locationCallbackRef = new SoftReference<>(locationCallback);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        LocationCallback locationCallback = locationCallbackRef.get();
        if (locationCallback != null) {
            locationCallback.onLocationAvailability(locationAvailability);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        LocationCallback locationCallback = locationCallbackRef.get();
        if (locationCallback != null) {
            locationCallback.onLocationResult(locationResult);
        }
    }
}
