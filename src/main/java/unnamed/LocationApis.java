/*
 * Reproduces the shape of Play Services location calls on top of PlayServicesClient and the
 * platform LocationManager. Callers pass a built client to the static api objects. Updates go
 * through the client's listener map, and the settings check answers at once through
 * PendingSettingsResult.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * The location APIs of PlayServicesClient: fixes from the device's GPS provider and a check of
 * its settings.
 */
public class LocationApis {
    /**
     * Given to PlayServicesClient.Builder.addApi, it becomes the client's provider name.
     */
    public static final String API = LocationManager.GPS_PROVIDER;
    public static final FusedLocationApi fusedLocationApi = new FusedLocationApi();
    public static final SettingsApi settingsApi = new SettingsApi();

    public static class FusedLocationApi {
        public void requestLocationUpdates(PlayServicesClient client, LocationRequest request,
                                           LocationUpdateListener listener) {
            // Only the request's interval is used; the client asks for updates with a minimum
            // distance of 0.
            client.requestUpdates(request.getInterval(), listener);
        }

        public void removeLocationUpdates(PlayServicesClient client, LocationUpdateListener listener) {
            client.removeUpdates(listener);
        }

        public Location getLastLocation(PlayServicesClient client) {
            // Returns the provider's cached fix without waiting, which is null when none is known.
            return client.locationManager.getLastKnownLocation(client.provider);
        }
    }

    public static class SettingsApi {
        /**
         * SUCCESS when the provider is on, RESOLUTION_REQUIRED with a resolution to the system
         * location settings when it is off, SETTINGS_CHANGE_UNAVAILABLE when the device has none.
         */
        public PendingSettingsResult checkLocationSettings(PlayServicesClient client, LocationSettingsRequest request) {
            Status status;
            if (!client.hasProvider()) {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
            } else if (client.locationManager.isProviderEnabled(client.provider)) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS);
            } else {
                // The PendingIntent opens the system location settings screen, where the user can
                // turn the provider on.
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, PendingIntent.getActivity(client.context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0));
            }
            return new PendingSettingsResult(new LocationSettingsResult(status));
        }
    }

    public static class PendingSettingsResult {
        private final LocationSettingsResult result;

        PendingSettingsResult(LocationSettingsResult result) {
            this.result = result;
        }

        /**
         * The result already exists, so the handler runs at once on the calling thread, before
         * this method returns, and again on each call.
         */
        public void setResultCallback(ResultHandler<LocationSettingsResult> handler) {
            handler.onResult(result);
        }
    }
}
