/*
 * Checks the stream button on the hunter screen. The first tap starts a camera preview in the
 * portal surface, a second tap stops it and releases the camera, and leaving the hunter stops it
 * too. openStreamHunter sets the camera orientation before start and opens the hunter on an egg
 * place. surfaceCreated fires the portal's surface callbacks by hand, and the preview checks come
 * only after it. StreamManager's mode, the button icon and the portal size show which state the
 * stream is in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.hardware.Camera;
import android.support.design.widget.FloatingActionButton;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.gson.Gson;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class StreamTest extends AppTestSupport {
    private FloatingActionButton button;
    private SurfaceView portal;

    private void openStreamHunter(int cameraOrientation) {
        setUpCamera(cameraOrientation);
        startApp();
        activity.showFragment(HunterFragment.newInstance(new Gson().fromJson(
                "{\"type\":2,\"subtype\":2,\"latitude\":\"1\",\"longitude\":\"1\"}", Poi.class)));
        idle(0);
        button = screen().getView().findViewById(R.id.fab_stream);
        portal = screen().getView().findViewById(R.id.portal);
    }

    private ShadowSurfaceView.FakeSurfaceHolder surfaceCreated() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(portal).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that changes the holder's list cannot
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        return holder;
    }

    private int icon() {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private int displayWidth() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    @Test
    public void streamButtonRunsPreviewInPortraitPortalAndStopsIt() throws Exception {
        openStreamHunter(90);
        button.performClick();
        // The button stays unclickable from the tap until the surface exists.
        assertFalse(button.isClickable());
        SurfaceHolder holder = surfaceCreated();
        Camera camera = (Camera) field(field(StreamManager.getInstance(), "stream"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        // Camera orientation 90 gives display orientation 90 and mode 11.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(11, StreamManager.getInstance().getMode());
        assertEquals(R.drawable.stop_stream, icon());
        assertTrue(button.isClickable());
        idle(0);
        // A portrait preview gets a portal as wide as the display and 4/3 as tall; for example,
        // 480 wide gives 640 tall.
        assertEquals(displayWidth(), portal.getLayoutParams().width);
        assertEquals(displayWidth() * 4 / 3, portal.getLayoutParams().height);
        assertEquals(View.VISIBLE, portal.getVisibility());

        button.performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, StreamManager.getInstance().getMode());
        assertEquals(R.drawable.start_stream, icon());
        assertTrue(button.isClickable());
        idle(0);
        assertEquals(View.GONE, portal.getVisibility());
    }

    @Test
    public void landscapePreviewGivesFourByThreePortal() {
        openStreamHunter(0);
        button.performClick();
        surfaceCreated();
        // Camera orientation 0 gives mode 10 and a portal 3/4 as tall as it is wide; for example,
        // 480 gives 360.
        assertEquals(10, StreamManager.getInstance().getMode());
        idle(0);
        assertEquals(displayWidth() * 3 / 4, portal.getLayoutParams().height);
    }

    @Test
    public void stopBeforeSurfaceCancelsWithoutCamera() {
        openStreamHunter(90);
        button.performClick();
        // Stopping before the surface exists returns true, removes the surface callback, hides
        // progress and resets mode and icon; a second stop returns false.
        assertTrue(activity.stopStream(false));
        assertTrue(button.isClickable());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.progress_bar).getVisibility());
        assertTrue(shadowOf(portal).getFakeSurfaceHolder().getCallbacks().isEmpty());
        assertEquals(0, StreamManager.getInstance().getMode());
        assertEquals(R.drawable.start_stream, icon());
        assertFalse(activity.stopStream(false));
    }

    @Test
    public void leavingHunterStopsStreamQuietly() throws Exception {
        openStreamHunter(90);
        button.performClick();
        surfaceCreated();
        Camera camera = (Camera) field(field(StreamManager.getInstance(), "stream"), "camera");
        activity.onBackPressed();
        dialogView(dialog("confirmation"), R.id.btn_ok).performClick();
        idle(0);
        assertTrue(screen() instanceof MenuFragment);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, StreamManager.getInstance().getMode());
        // A quiet stop when leaving releases the camera and resets the mode, but leaves the icon
        // on stop_stream.
        assertEquals(R.drawable.stop_stream, icon());
    }
}
