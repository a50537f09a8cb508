package location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;

import bubble2.BubbleLogger;

import events.BubbleEventListener;

/**
 * Asks the LocationManager for a fix every interval and hands each one to the listener.
 */
public class LocationTracker {
    private final long interval;
    private final LocationManager locationManager;
    private final BubbleEventListener listener;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            listener.onLocationChanged(location.getLatitude(), location.getLongitude());
        }
    };

    private LocationTracker(LocationTrackerBuilder builder) {
        this.interval = builder.interval;
        this.locationManager = builder.locationManager;
        this.listener = builder.listener;
    }

    /**
     * Without location permission no updates come; the bubble goes on without a fix.
     */
    public void start() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            BubbleLogger.logError("no location permission", e);
        }
    }

    public void stop() {
        locationManager.removeUpdates(locationListener);
    }

    public static final class LocationTrackerBuilder {
        private long interval;
        private LocationManager locationManager;
        private BubbleEventListener listener;

        public LocationTrackerBuilder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public LocationTrackerBuilder locationManager(LocationManager locationManager) {
            this.locationManager = locationManager;
            return this;
        }

        public LocationTrackerBuilder listener(BubbleEventListener listener) {
            this.listener = listener;
            return this;
        }

        public LocationTracker build() {
            return new LocationTracker(this);
        }
    }
}
