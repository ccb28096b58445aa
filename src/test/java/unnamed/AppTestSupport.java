package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android does (AppContext, then the activity) on Robolectric's device, set up
 * as a device would be: media playable (ten-minute clips: Robolectric's looping player doubles its events at
 * each completion), location permitted, AsyncTask work run to its end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Static, so one process serves every test class in the run. It is null before startGameServer
     * and after stopGameServer.
     */
    private static Process gameServer;

    protected ActivityController<DragonEggsFragmentActivity> controller;
    protected DragonEggsFragmentActivity activity;
    /**
     * Filled by the create listener set in setUpDevice, so playing() counts only players made
     * during this test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUpDevice() throws Exception {
        // These classes keep their instance in a static field, so without this reset one test's
        // stored state would carry into the next.
        for (Class<?> type : new Class<?>[]{TokenStore.class, StreamManager.class, AppConfig.class})
            setStatic(type, "instance", null);
        setStatic(SpeechHelper.class, "textToSpeech", null);
        setStatic(SpeechHelper.class, "ready", false);
        // Every data source reports a duration of 600000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // AsyncTasks run on the calling thread, so their results are in place as soon as the task
        // is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDownApp() {
        // Null when a test never builds the activity, for example one that only drives a receiver.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static View item(View list, int position) {
        // The position must already be bound to a holder on screen, because
        // findViewHolderForAdapterPosition returns null otherwise.
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches the activity and lets the splash pass. */
    protected DragonEggsFragmentActivity startApp() {
        controller = Robolectric.buildActivity(DragonEggsFragmentActivity.class).setup();
        activity = controller.get();
        // Two seconds is enough for the splash to give way to the menu, as AppStartTest checks.
        idle(2000);
        return activity;
    }

    /** How many of the players made since the test began are playing. */
    protected long playing() {
        return players.stream().filter(player -> player.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    protected static void idle(long millis) {
        // Runs the main looper's tasks that fall due within that much simulated time; 0 runs only
        // what is due now.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds, for server answers off the main thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 200 rounds of 25 ms, about five seconds of real time. It returns quietly
        // if the condition never holds, so the caller's next assertion is the one that fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(ShadowSystem.currentTimeMillis());
        // The time fields come from the simulated clocks, so the fix carries the same time the app
        // sees.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle(0);
    }

    /** Taps an item of the main menu: 0 search, 1 my dragons, 2 help. */
    protected void openMenuItem(int position) {
        // The pause before the click lets the list lay out its children so getChildAt finds the
        // item. The pause after runs the fragment change the click started.
        idle(100);
        ((RecyclerView) screen().getView()).getChildAt(position).performClick();
        idle(100);
    }

    /**
     * From the start, with help turned off: searches around a fix, opens the hunter on the place at
     * that position of the list (0 the egg, 1..5 the feeding places by food type) and gives it.
     */
    protected Poi openHunter(int position) throws Exception {
        startGameServer();
        // The camera is registered before startApp, so its info and the camera feature are in
        // place when the app starts.
        setUpCamera(90);
        startApp();
        dialogView(dialog("help"), R.id.btn_cancel).performClick();
        openMenuItem(0);
        fix(52.0, 13.4);
        RecyclerView places = (RecyclerView) screen().getView().findViewById(R.id.im_recycler);
        // The places come from the game server off the main thread, so this uses waitFor rather
        // than a fixed idle.
        waitFor(() -> places.getAdapter().getItemCount() > 0);
        idle(100);
        // Read from the adapter before the click, so the caller gets the place the hunter opened
        // on.
        Poi poi = ((PoiAdapter) places.getAdapter()).items.get(position);
        places.getChildAt(position).performClick();
        idle(100);
        return poi;
    }

    /** A fix the given metres south of the place, once the hunter and the location request take one. */
    protected void southOf(Poi poi, double metres) throws InterruptedException {
        Thread.sleep(150);
        // The real sleep and five simulated seconds come before the fix so the location request is
        // registered in time to take it.
        idle(5000);
        // One degree of latitude is taken as 111250 m, so 100 m lowers the latitude by about
        // 0.000899. The longitude is unchanged, so the fix lies due south.
        fix(Double.parseDouble(poi.getLatitude()) - metres / 111250, Double.parseDouble(poi.getLongitude()));
        idle(300);
    }

    /** A back camera, as a phone has one, mounted at the given orientation. */
    protected static void setUpCamera(int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = orientation;
        // Camera 0 is the only camera, so VideoStream finds it when it looks for a back-facing
        // one.
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("focal-length", "4.2");
        parameters.set("horizontal-view-angle", "62.0");
        parameters.set("vertical-view-angle", "48.0");
        camera.setParameters(parameters);
        // The parameters are set through an opened camera, which is released before the app opens
        // its own.
        camera.release();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    protected Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.main_frame);
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(String tag) {
        // Runs pending transactions so a dialog shown a moment ago is found. The cast is
        // unchecked, and the result is null when no fragment has the tag.
        activity.getFragmentManager().executePendingTransactions();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static View dialogView(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The visible texts and pictures (by drawable name) of a view tree, one line each. */
    static void describe(View view, StringBuilder out, String indent) {
        // Returning here skips the whole subtree, so children of a hidden group never appear even
        // if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(indent).append('"').append(((TextView) view).getText()).append("\"\n");
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Resource id 0 means the drawable was not made from a resource, so nothing is written
            // for it.
            if (res != 0)
                out.append(indent).append("[picture ").append(view.getResources().getResourceEntryName(res)).append("]\n");
        }
        // The same indent is passed to the children, so the output is flat and lists the views in
        // tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out, indent);
    }

    protected static synchronized void stopGameServer() throws InterruptedException {
        // Must follow startGameServer. Waiting for the process to end lets a later startGameServer
        // launch a fresh one.
        gameServer.destroy();
        gameServer.waitFor();
        gameServer = null;
    }

    /** Starts the game server's stand-in from stubs/ on 127.0.0.1:8090 once for the run. */
    protected static synchronized void startGameServer() throws Exception {
        // Later calls return here, so a single process serves the whole run.
        if (gameServer != null)
            return;
        gameServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "8090")
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(gameServer.getInputStream()));
        // Blocks until the server prints its first line. The error stream is merged in, so a
        // startup error shows up in the exception message.
        String line = out.readLine();
        if (line == null || !line.contains("listening"))
            throw new IllegalStateException("game server stand-in did not start: " + line);
        // Kills the process when the JVM exits, even if no test calls stopGameServer.
        Runtime.getRuntime().addShutdownHook(new Thread(gameServer::destroy));
    }
}
