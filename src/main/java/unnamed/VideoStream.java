/*
 * Picks a camera by the way it faces and works out how far its preview must turn for the current
 * display rotation. The constructor opens that camera at once. start applies the turn and shows
 * frames on a surface, pause stops the frames, and release stops them and frees the camera. After
 * release the object can't be used again.
 */
package unnamed;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * One camera's preview, turned to match the screen.
 */
public class VideoStream {
    private final Camera camera;
    private final int displayOrientation;

    /**
     * Opens the first camera facing that way. displayRotation is the display's Surface.ROTATION_*.
     */
    VideoStream(CameraSettings.Facing facing, int displayRotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stays 0 when no camera faces that way, so camera 0 is opened instead.
        int cameraId = 0;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing.cameraFacing) {
                cameraId = i;
                break;
            }
        }
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // A front camera's image is mirrored, so the sum is negated. For example, a back camera at
        // 90 on ROTATION_0 gives (90 - 0 + 360) % 360 = 90, and getMode then returns 11. A front
        // camera at 270 on ROTATION_90 gives (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        else
            displayOrientation = (info.orientation - degrees + 360) % 360;
        camera = Camera.open(cameraId);
    }

    /**
     * 10 when the preview shows landscape (4:3), 11 when it is turned to portrait (3:4).
     */
    int getMode() {
        return displayOrientation % 180 == 0 ? 10 : 11;
    }

    void start(SurfaceHolder holder) throws IOException {
        camera.setDisplayOrientation(displayOrientation);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    void pause() {
        camera.stopPreview();
    }

    void release() {
        camera.stopPreview();
        camera.release();
    }
}
