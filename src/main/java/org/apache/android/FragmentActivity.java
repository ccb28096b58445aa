/*
 * Drives the app's single activity: it shows the splash, posts initScreen two seconds later, and
 * routes Back, the keep-screen-on flag and the camera stream for whatever fragment sits in the
 * main frame. Fragments report their lifecycle through the onChild methods. startStream wraps the
 * caller's listener so that the current StreamHost screen resizes its portal whenever
 * StreamManager starts or stops the stream. streamHost is shared between startStream, the wrapped
 * listener and onChildStopped.
 */
package org.apache.android;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.synetro.dragoneggs.R;

import unnamed.BaseFragment;
import unnamed.CameraSettings;
import unnamed.DungeonCallbacks;
import unnamed.StreamHost;
import unnamed.StreamManager;
import unnamed.VideoStream;

/**
 * Shows the splash over the main frame, then hands over to initScreen. Hosts the camera stream
 * of the screen in the main frame.
 */
public abstract class FragmentActivity extends Activity {
    private static final long SPLASH_TIME_MS = 2000;

    /**
     * Built with the activity, so it is bound to that thread's looper and the delayed splash task
     * runs there.
     */
    private final Handler handler = new Handler();
    private StreamHost streamHost;

    protected abstract void initScreen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        showSplash(true);
        // Runs once per onCreate, so a re-created activity shows the splash again and builds its
        // screen anew.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSplash(false);
                initScreen();
            }
        }, SPLASH_TIME_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending splash task so initScreen is not called after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows or hides the splash.
     */
    public void showSplash(boolean show) {
        findViewById(R.id.splash_image).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fires at attach time, before the fragment has created its view.
        if (fragment instanceof DungeonCallbacks)
            ((DungeonCallbacks) fragment).onDungeonShown();
    }

    public void onChildResumed() {
        showSplash(false);
        // The flag stays set only between a child's resume and its pause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onChildPaused() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onChildStopped() {
        // With the host dropped, a stream callback arriving after the screen stopped skips
        // resizePortal but still reaches the caller's listener.
        streamHost = null;
    }

    /**
     * Starts the camera in the portal; the screen in the main frame resizes it once the stream
     * has its mode.
     */
    public void startStream(SurfaceView portal, CameraSettings.Facing facing, final StreamManager.StreamListener listener) {
        // The host is looked up once per start; a screen swapped into the main frame later is not
        // seen until startStream is called again.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_frame);
        streamHost = fragment instanceof StreamHost ? (StreamHost) fragment : null;
        StreamManager.getInstance().start(this, portal, facing, new StreamManager.StreamListener() {
            @Override
            public void onError() {
                listener.onError();
            }

            @Override
            public void onStreamStarted(VideoStream stream) {
                if (streamHost != null)
                    streamHost.resizePortal();
                listener.onStreamStarted(stream);
            }

            @Override
            public void onCancelled() {
                listener.onCancelled();
            }

            @Override
            public void onStreamStopped() {
                if (streamHost != null)
                    streamHost.resizePortal();
                listener.onStreamStopped();
            }

            @Override
            public int getCameraType() {
                return listener.getCameraType();
            }
        });
    }

    /**
     * True when a stop is under way.
     */
    public boolean stopStream(boolean quietly) {
        return StreamManager.getInstance().stop(quietly);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_frame);
        // A screen returning true pops one back-stack entry; otherwise Activity's default Back
        // handling runs.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).canHandleBack())
            getFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
}
