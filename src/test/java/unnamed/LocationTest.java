/*
 * Checks how the activity turns GPS fixes and sensor readings into calls on its LocationCallback
 * listener. The recorder stores each call as longitude, azimuth, pitch, roll and a compass flag,
 * so tests count calls through got and read the last one with assertLast. startWith registers
 * Robolectric sensors before the app starts and then sets the recorder. sense hands one event to
 * the activity and idles the looper so that queued calls arrive. Other tests launch the activity
 * directly to see how permission, provider and the settings result decide whether GPS updates are
 * requested.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

public class LocationTest extends AppTestSupport {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private final List<double[]> got = new ArrayList<>();
    /**
     * A null location is kept as NaN in the longitude slot, so sensor-only calls are still
     * recorded; the last slot is 1 when the call reports a compass.
     */
    private final LocationCallback recorder = (location, o, compass) -> got.add(new double[]{
            location == null ? Double.NaN : location.getLongitude(), o.getAzimuth(), o.getPitch(), o.getRoll(), compass ? 1 : 0});

    private static ShadowLocationManager gps() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    private void launch() {
        controller = Robolectric.buildActivity(DragonEggsFragmentActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Sensors are added before startApp, so they exist when the activity starts; with no types the
     * device has no sensors.
     */
    private void startWith(int... sensorTypes) {
        for (int type : sensorTypes)
            shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        startApp();
        activity.setListener(recorder);
    }

    private int sense(int type, float... values) {
        Sensor sensor = ((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        // Reports high accuracy, then delivers an event with timestamp 1; the returned count lets
        // a test see whether the event produced a call.
        activity.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        activity.onSensorChanged(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
        idle(0);
        return got.size();
    }

    private void assertLast(double azimuth, double pitch, double roll) {
        double[] last = got.get(got.size() - 1);
        assertEquals(azimuth, last[1], 0.01);
        assertEquals(pitch, last[2], 0.01);
        assertEquals(roll, last[3], 0.01);
    }


    /**
     * Declination at the fix, at altitude 0 and the current time; expected azimuths below are
     * offset by minus this value.
     */
    private static double declination(double lat, double lon) {
        return new GeomagneticField((float) lat, (float) lon, 0, System.currentTimeMillis()).getDeclination();
    }

    @Test
    public void deviceFixReachesListenerWithOrientation() {
        startWith();
        // With no sensors, the fix alone gives one call carrying its longitude and compass flag 0.
        fix(48.1, 11.6);
        assertEquals(1, got.size());
        assertEquals(11.6, got.get(0)[0], 1e-9);
        assertEquals(0, got.get(0)[4], 0);
    }

    @Test
    public void connectRequestsUpdatesOnlyWithProviderAndPermission() {
        // Three launches: permission denied, provider removed, provider enabled; only the last
        // registers a GPS listener, and pausing removes it again.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertTrue(gps().getLocationUpdateListeners(GPS).isEmpty());
        controller.pause().stop().destroy();

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps().removeProvider(GPS);
        launch();
        assertTrue(gps().getLocationUpdateListeners(GPS).isEmpty());
        // With the provider missing, the first "Location" log line ends with the API_UNAVAILABLE
        // code.
        assertTrue(ShadowLog.getLogsForTag("Location").get(0).msg.endsWith("= " + ConnectionResult.API_UNAVAILABLE));
        controller.pause().stop().destroy();

        gps().setProviderEnabled(GPS, true);
        launch();
        assertEquals(1, gps().getLocationUpdateListeners(GPS).size());
        controller.pause();
        assertTrue(gps().getLocationUpdateListeners(GPS).isEmpty());
        controller.resume();
    }

    @Test
    public void settingsResolutionAndItsResults() {
        // With GPS disabled, the launch asks for the location settings screen with request code
        // 1002.
        gps().setProviderEnabled(GPS, false);
        launch();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult resolution = shadow.getNextStartedActivityForResult();
        assertEquals(1002, resolution.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());

        // While paused, an OK result with GPS still off asks for settings again; once GPS is
        // enabled, OK registers one listener even before resume.
        controller.pause();
        shadow.receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertEquals(1002, shadow.getNextStartedActivityForResult().requestCode);
        assertTrue(gps().getLocationUpdateListeners(GPS).isEmpty());
        gps().setProviderEnabled(GPS, true);
        shadow.receiveResult(resolution.intent, Activity.RESULT_OK, null);
        assertEquals(1, gps().getLocationUpdateListeners(GPS).size());
        controller.resume();

        // Cancel leads to the noSettings dialog, whose OK finishes the activity; after a reset, OK
        // with no provider leads to noLocation, which also finishes it.
        shadow.receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        dialogView(dialog("noSettings"), R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());

        shadow.resetIsFinishing();
        gps().removeProvider(GPS);
        shadow.receiveResult(resolution.intent, Activity.RESULT_OK, null);
        dialogView(dialog("noLocation"), R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationVectorGivesAzimuthPitchRollOnceThereIsAFix() {
        startWith(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR);
        // Quaternion (s, 0, 0, s) with s = sqrt(0.5) is a 90 degree turn about x. The first event
        // gives no call because there is no fix; after the fix, the same event gives the second
        // call.
        float s = (float) Math.sqrt(0.5);
        assertEquals(0, sense(Sensor.TYPE_ROTATION_VECTOR, s, 0, 0, s));
        fix(10, 20);
        assertEquals(2, sense(Sensor.TYPE_ROTATION_VECTOR, s, 0, 0, s));
        assertLast(-declination(10, 20), 0, 0);
        assertEquals(1, got.get(1)[4], 0);
        // This quaternion is expected to shift azimuth by a further -90 degrees, with pitch and
        // roll still 0.
        sense(Sensor.TYPE_ROTATION_VECTOR, 0.5f, -0.5f, -0.5f, 0.5f);
        assertLast(-90 - declination(10, 20), 0, 0);
        // (0.5, 0, 0, sqrt(0.75)) turns 2 * acos(sqrt(0.75)) = 60 degrees about x, 30 short of the
        // upright case, read as pitch -30.
        sense(Sensor.TYPE_ROTATION_VECTOR, 0.5f, 0, 0, (float) Math.sqrt(0.75));
        assertLast(-declination(10, 20), -30, 0);
    }

    @Test
    public void magneticAndGravityGiveAzimuthFromRemappedMatrix() {
        startWith(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY);
        // Gravity of 6.94 on y and -6.94 on z, each about 9.81 / sqrt(2), reads as pitch 45 and
        // calls back at once, with no fix or magnetic reading.
        assertEquals(1, sense(Sensor.TYPE_GRAVITY, 0, 6.94f, -6.94f));
        assertLast(0, 45, 0);
        // A magnetic event before any fix adds no call; after the fix, the same event makes the
        // third call (the fix itself being the second).
        assertEquals(1, sense(Sensor.TYPE_MAGNETIC_FIELD, -40, 0, 0));
        fix(10, 20);
        assertEquals(3, sense(Sensor.TYPE_MAGNETIC_FIELD, -40, 0, 0));
        assertLast(-90 - declination(10, 20), 45, 0);
    }

    @Test
    public void sensorEventIsReadAsSentAndReachesListenerOnMainThread() throws Exception {
        startWith(Sensor.TYPE_GRAVITY);
        // Background tasks are collected instead of run, so the test chooses when the worker runs.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        List<Thread> threads = new ArrayList<>();
        activity.setListener((location, o, compass) -> {
            threads.add(Thread.currentThread());
            recorder.onLocation(location, o, compass);
        });
        SensorEvent event = SensorEventBuilder.newBuilder(
                ((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GRAVITY),
                new float[]{0, 6.94f, -6.94f}).setTimestamp(1).build();
        activity.onSensorChanged(event);
        // Pitch 45 is still expected below, which holds only if the activity read the values as
        // they were when sent.
        event.values[2] = 0; // the framework reuses its event objects
        Thread worker = new Thread(background.get(0));
        worker.start();
        worker.join();
        idle(0);
        // The listener ran exactly once, on the main looper thread, although the work ran on
        // another thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), threads);
        assertLast(0, 45, 0);
    }

    @Test
    public void compassVideoPlaysAgainAfterPause() {
        startWith(Sensor.TYPE_MAGNETIC_FIELD);
        // registerSensors brings up the hasCompass dialog; its video must be back in the START
        // state after pause and resume.
        activity.registerSensors();
        InfoDialog compass = dialog("hasCompass");
        controller.pause().resume();
        assertEquals(ShadowVideoView.START,
                shadowOf((VideoView) dialogView(compass, R.id.vv_item)).getCurrentVideoState());
    }

    @Test
    public void withoutCompassFixesGiveAzimuthAndAccelerometerPitchRoll() {
        startWith(Sensor.TYPE_ACCELEROMETER);
        // Two fixes five seconds apart, moving 0.001 degrees east on the equator, give azimuth 90
        // from the movement alone; the second call has compass flag 0.
        fix(0, 0);
        idle(5000);
        fix(0, 0.001);
        assertLast(90, 0, 0);
        assertEquals(0, got.get(1)[4], 0);
        // Accelerometer reading (1, 1, sqrt 2), of length 2, reads as pitch -45 and roll 45 while
        // azimuth stays 90.
        sense(Sensor.TYPE_ACCELEROMETER, 1, 1, (float) Math.sqrt(2));
        assertLast(90, -45, 45);
    }
}
