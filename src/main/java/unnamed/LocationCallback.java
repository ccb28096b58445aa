/*
 * Receives each location fix with orientation data and whether to use it.
 */
package unnamed;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location, OrientationData orientation, boolean useOrientation);
}
