/*
 * Camera facings, each mapped to the android.hardware.Camera facing constant it selects.
 */
package unnamed;

import android.hardware.Camera;

public class CameraSettings {
    public enum Facing {
        BACK(Camera.CameraInfo.CAMERA_FACING_BACK), FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT);

        final int cameraFacing;

        Facing(int cameraFacing) {
            this.cameraFacing = cameraFacing;
        }
    }
}
