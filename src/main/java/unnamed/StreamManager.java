/*
 * Holds at most one camera stream for the whole process. start records the portal and listener and
 * hooks a surface callback, and showPreview opens or resumes the VideoStream once the surface
 * exists. stop releases the stream, and finish clears all shared state so the next start begins
 * fresh. A non-null surfaceCallback marks that a start is active.
 */
package unnamed;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

/**
 * Runs the camera preview in a portal view. The preview starts once the portal's surface exists.
 */
public class StreamManager {

    public interface StreamListener {
        void onError();

        void onStreamStarted(VideoStream stream);

        /**
         * The stream was stopped before its preview ran.
         */
        void onCancelled();

        void onStreamStopped();

        int getCameraType();
    }

    private static StreamManager instance;

    private int mode = 0;
    private VideoStream stream;
    private StreamListener listener;
    private SurfaceView portal;
    private SurfaceHolder.Callback surfaceCallback;

    public static synchronized StreamManager getInstance() {
        if (instance == null)
            instance = new StreamManager();
        return instance;
    }

    /**
     * 0 without a stream, 10 for a landscape 4:3 preview, 11 for a portrait 3:4 preview.
     */
    public int getMode() {
        return mode;
    }

    public void start(Context context, SurfaceView portal, final CameraSettings.Facing facing,
                      StreamListener listener) {
        this.listener = listener;
        this.portal = portal;
        // Captured once at start and reused for every surface this start sees.
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                showPreview(facing, rotation, holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only pauses; the stream object is kept so that a recreated surface resumes it in
                // showPreview.
                if (stream != null)
                    stream.pause();
            }
        };
        portal.getHolder().addCallback(surfaceCallback);
        portal.setVisibility(View.VISIBLE);
        // If the surface already exists, no surfaceCreated will come for it, so the preview is
        // started here directly.
        if (portal.getHolder().getSurface() != null && portal.getHolder().getSurface().isValid())
            showPreview(facing, rotation, portal.getHolder());
    }

    /**
     * Opens the camera on the first surface; a surface made again (the portal was resized) gets
     * the running preview back.
     */
    private void showPreview(CameraSettings.Facing facing, int rotation, SurfaceHolder holder) {
        // Captured before the try because finish() sets listener to null before onError is called.
        StreamListener startListener = listener;
        try {
            // Only an opening sets mode and reports onStreamStarted; a resume does neither.
            boolean opening = stream == null;
            if (opening)
                stream = new VideoStream(facing, rotation);
            stream.start(holder);
            if (opening) {
                mode = stream.getMode();
                startListener.onStreamStarted(stream);
            }
        } catch (Exception e) {
            if (stream != null)
                stream.release();
            finish();
            // A failure on opening or on resume ends the start either way: the stream is released,
            // state is cleared and onError is sent.
            startListener.onError();
        }
    }

    /**
     * Stops the stream, or the start still waiting for its surface. Quietly tells no listener.
     * Returns true when there was something to stop.
     */
    public boolean stop(boolean quietly) {
        // No active start, so there is nothing to release or report.
        if (surfaceCallback == null)
            return false;
        boolean started = stream != null;
        if (started)
            stream.release();
        // Kept because finish() clears the field before the listener is told.
        StreamListener stoppedListener = listener;
        finish();
        if (!quietly) {
            if (started)
                stoppedListener.onStreamStopped();
            else
                stoppedListener.onCancelled();
        }
        return true;
    }

    private void finish() {
        portal.getHolder().removeCallback(surfaceCallback);
        surfaceCallback = null;
        stream = null;
        listener = null;
        portal = null;
        // Reset so that getMode reads 0 and the next start opens a new stream.
        mode = 0;
    }
}
