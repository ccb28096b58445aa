/*
 * Wraps the platform LocationManager behind a Play-Services-style client. A Builder gathers the
 * context, the listeners and the provider name. connect reports success or failure through those
 * listeners, and LocationApis drives updates through the package-private fields and methods. Each
 * LocationUpdateListener maps to one platform LocationListener in the updates map, and disconnect
 * removes them all.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's location client over the device's LocationManager. It connects when the device has
 * the provider that the added API names.
 */
public class PlayServicesClient {

    public interface ConnectionListener {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface FailureListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionListener connectionListener;
        private FailureListener failureListener;
        private String provider;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each add call replaces the earlier listener, so only one of each kind is kept.
         */
        public Builder addConnectionListener(ConnectionListener listener) {
            connectionListener = listener;
            return this;
        }

        public Builder addFailureListener(FailureListener listener) {
            failureListener = listener;
            return this;
        }

        public Builder addApi(String api) {
            // Without this call the provider stays null, hasProvider is false and connect reports
            // failure.
            provider = api;
            return this;
        }

        public PlayServicesClient build() {
            return new PlayServicesClient(this);
        }
    }

    final Context context;
    final LocationManager locationManager;
    final String provider;
    private final ConnectionListener connectionListener;
    private final FailureListener failureListener;
    /**
     * Keyed by the caller's listener so that removeUpdates can find the platform listener
     * registered for it.
     */
    private final Map<LocationUpdateListener, LocationListener> updates = new HashMap<LocationUpdateListener, LocationListener>();
    private boolean connected;

    private PlayServicesClient(Builder builder) {
        context = builder.context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        provider = builder.provider;
        connectionListener = builder.connectionListener;
        failureListener = builder.failureListener;
    }

    boolean hasProvider() {
        // True whenever the device lists the provider, enabled or not; LocationApis checks
        // isProviderEnabled separately.
        return locationManager.getAllProviders().contains(provider);
    }

    public void connect() {
        // A repeat connect while connected does nothing and fires no callback.
        if (connected)
            return;
        if (hasProvider()) {
            connected = true;
            // Both listeners are called without null checks, so they must be added before connect;
            // the connection hint is always null.
            connectionListener.onConnected(null);
        } else {
            failureListener.onConnectionFailed(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
        }
    }

    public void disconnect() {
        for (LocationListener listener : updates.values())
            locationManager.removeUpdates(listener);
        updates.clear();
        // The connection listener is not told about this disconnect.
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    void requestUpdates(long interval, final LocationUpdateListener listener) {
        // Removing first means a second request for the same listener replaces the first instead
        // of doubling its fixes.
        removeUpdates(listener);
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        updates.put(listener, locationListener);
        // Minimum distance 0, and fixes are delivered on the main looper whatever thread made the
        // request.
        locationManager.requestLocationUpdates(provider, interval, 0, locationListener, Looper.getMainLooper());
    }

    void removeUpdates(LocationUpdateListener listener) {
        LocationListener locationListener = updates.remove(listener);
        // An unknown listener is a no-op.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }
}
