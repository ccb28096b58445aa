/*
 * Receives each location fix that PlayServicesClient forwards from the platform provider.
 */
package unnamed;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationChanged(Location location);
}
