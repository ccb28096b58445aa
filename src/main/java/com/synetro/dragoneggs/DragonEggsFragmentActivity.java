/*
 * Hosts the game's screens and combines fused location fixes with device sensor readings into one
 * shared orientation, which it pushes with the last location to the LocationCallback set through
 * setListener. onCreate picks the sensors and registerSensors attaches them. onSensorChanged then
 * hands copied values to a per-sensor handler on the main thread, and that handler updates
 * azimuth, pitch or roll. The location client connects in onStart and checks permissions in
 * onConnected, and periodic updates begin only after the settings check succeeds; onPause removes
 * them and onStop disconnects. It also drives the feed-expiration alarms by broadcasting actions
 * to FeedTimeExpirationIntentReceiver, and it shows the popups that the receiver sends back over a
 * local broadcast.
 */
package com.synetro.dragoneggs;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicMask;

import org.apache.android.FragmentActivity;

import unnamed.BaseHelpDialog;
import unnamed.DungeonFragment;
import unnamed.Dragon;
import unnamed.HunterFragment;
import unnamed.InfoDialog;
import unnamed.LocationApis;
import unnamed.LocationCallback;
import unnamed.LocationUpdateListener;
import unnamed.MenuFragment;
import unnamed.OrientationData;
import unnamed.PlayServicesClient;
import unnamed.ResultHandler;
import unnamed.TokenStore;

public class DragonEggsFragmentActivity extends FragmentActivity implements SensorEventListener, LocationUpdateListener,
        PlayServicesClient.ConnectionListener,
        PlayServicesClient.FailureListener
{
    /**
     * Receives every location and orientation push. While it is null, orientation is still
     * computed but delivered to no one. onBackPressed also checks whether it is a HunterFragment.
     */
    private LocationCallback listener = null;

    private PlayServicesClient apiClient;
    private SensorManager sensorManager;
    /**
     * Each sensor field is null when the device lacks that sensor, and onCreate also nulls some of
     * them on purpose. onPostExecute matches events against these references, and registerSensors
     * skips null ones, so a null field means that sensor's data is never used.
     */
    private Sensor magneticSensor;
    private Sensor rotationSensor;
    private Sensor gravitySensor;
    private Sensor accelerometer;
    private Sensor stepCounter;
    private Sensor stepDetector;

    /**
     * Stays null until the first fix. While it is null, onRotationVectorData and onMagneticData
     * skip their update, because the declination correction needs a position.
     */
    private Location lastLocation;
    /**
     * Smoothed or copied gravity vector shared by the gravity and accelerometer handlers;
     * onMagneticData combines it with geomagnetic to build its rotation matrix.
     */
    private float[] gravity = new float[3];
    /**
     * The same instance is passed to the listener on every update and is mutated in place; the
     * angles stored in it are in degrees.
     */
    private OrientationData orientation = new OrientationData();
    private float[] geomagnetic = new float[3];
    /**
     * Last accuracy reported through onAccuracyChanged; only the rotation vector branch of
     * onSensorChanged reads it.
     */
    private int accuracy;
    private WindowManager windowManager;

    /**
     * Created by registerPopupReceiver during initScreen and unregistered in onDestroy. onResume
     * fires the popup alarm only once this is non-null.
     */
    private BroadcastReceiver popupReceiver;
    // Location request used for location updates
    private LocationRequest locationRequest;

    /**
     * Listens on the local broadcast manager for the intent built in
     * FeedTimeExpirationIntentReceiver.showExpirationPopup.
     */
    private void registerPopupReceiver()
    {
        popupReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if ("com.synetro.dragoneggs.SHOW_EXPIRATION_POPUP".equals(action)) {
                    Log.d("FeedExpiration", "Popup feed expirations...");
                    String message = intent.getStringExtra("message");
                    // leave is true only for the overdue case, which carries no name or icon, so
                    // this branch scans the store itself for every overdue dragon.
                    boolean leave = intent.getBooleanExtra("leave", false);
                    if (leave) {
                        List<Dragon> tokens = TokenStore.getInstance().getTokens();

                        // After a removal, i-- makes the next pass recheck the same index, which
                        // is where the following dragon lands when removal shortens this list.
                        // Example: with A and B both overdue, removing A at index 0 is followed by
                        // a check of index 0 again, now holding B.
                        for (int i = 0; i < tokens.size(); i++) {
                            // Each dragon whose stamina end time is already past gets its own
                            // growl dialog and is then removed from the store.
                            if (tokens.get(i).getStaminaEndTime() < System.currentTimeMillis()) {
                                InfoDialog
                                        .newAudioInstance(R.raw.growl, tokens.get(i).getIcon(),
                                                DragonEggsResources.bad_lord, DragonEggsResources.ok_thanks)
                                        .show(getFragmentManager(), "leave");
                                TokenStore.getInstance().removeToken(tokens.get(i));
                                i--;
                            }
                        }
                    }
                    else {
                        // Not overdue: one dialog for the single most urgent dragon. Its primary
                        // button opens the dungeon screen and its secondary button only closes it.
                        InfoDialog
                                .newFullInstance(intent.getStringExtra("name"), R.raw.growl,
                                        intent.getStringExtra("icon"), message, DragonEggsResources.in_the_dungeon,
                                        getResources().getString(android.R.string.cancel))
                                .setHelpListener(new BaseHelpDialog.HelpDialogListener()
                                {
                                    @Override
                                    public void onPrimaryAction()
                                    {
                                        showFragment(new DungeonFragment());
                                    }

                                    @Override
                                    public void onSecondaryAction() {
                                        // Do nothing. Just close dialog.
                                    }
                                })
                                .show(getFragmentManager(), "hungry");
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.synetro.dragoneggs.SHOW_EXPIRATION_POPUP");
        LocalBroadcastManager.getInstance(this).registerReceiver(popupReceiver, filter);
    }

    /**
     * Each of these three helpers sends an explicit broadcast to FeedTimeExpirationIntentReceiver,
     * and the action string selects the branch in its onReceive. This one schedules the
     * notification alarm half an hour ahead.
     */
    private void requestAlarmUpdate()
    {
        Intent intent = new Intent(getApplicationContext(), FeedTimeExpirationIntentReceiver.class);
        intent.setAction("com.synetro.dragoneggs.MANUAL_UPDATE_ALARMS");
        sendBroadcast(intent);
    }

    /**
     * Makes the receiver show a popup now and schedule the next popup half an hour later.
     */
    private void firePopupAlarm()
    {
        Intent intent = new Intent(getApplicationContext(), FeedTimeExpirationIntentReceiver.class);
        intent.setAction("com.synetro.dragoneggs.FIRE_NEXT_POPUP");
        sendBroadcast(intent);
    }

    /**
     * Cancels both the notification alarm and the popup alarm.
     */
    private void stopAlarms()
    {
        Intent intent = new Intent(getApplicationContext(), FeedTimeExpirationIntentReceiver.class);
        intent.setAction("com.synetro.dragoneggs.MANUAL_STOP_ALARMS");
        sendBroadcast(intent);
    }

    /**
     * Does nothing until the client is connected and requestLocationSettings has created
     * locationRequest. The call from onResume is therefore a no-op before the first settings
     * check, and updates really begin from its SUCCESS branch.
     */
    private void requestLocationUpdates()
    {
        if (apiClient.isConnected()) {
            if (locationRequest != null) {
                LocationApis.fusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    /**
     * Called when the AsyncTask in onSensorChanged has run, so the callback runs on the main thread.
     */
    private void updateOrientation(double azimuth, double pitch, double roll)
    {
        orientation.setAzimuth(azimuth);
        orientation.setPitch(pitch);
        orientation.setRoll(roll);
        if (listener != null) {
            // The flag tells the listener whether a magnetometer exists; without one, the azimuth
            // comes only from movement in onLocationChanged.
            listener.onLocation(lastLocation, orientation, magneticSensor != null);
        }
    }

    /**
     * Exponential smoothing in place: each component moves a quarter of the way toward the new
     * reading. Example: output 0 and input 8 give 2, and a second reading of 8 gives 3.5. A null
     * output returns the input array itself.
     */
    private float[] lowPass(float[] input, float[] output)
    {
        final float alpha = 0.25f;

        if (output == null)
            return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }

        return output;
    }

    private void onAccelerometerData(float[] event)
    {
        // gravity is smoothed here for onMagneticData, while the tilt below is computed from the
        // raw reading.
        gravity = lowPass(event, gravity);
        double[] tilt = toTiltAngles(event);
        // Pitch is the negated Z angle and roll the Y angle, matching onGravityData.
        updateOrientation(orientation.getAzimuth(), -tilt[0], tilt[1]);
    }

    /**
     * Turns the rotation vector into azimuth, pitch and roll in degrees, remapped for the current
     * screen rotation and corrected for magnetic declination.
     */
    private void onRotationVectorData(float[] event)
    {
        float[] R = new float[9];
        SensorManager.getRotationMatrixFromVector(R, event);

        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        // Remap axis pair chosen per display rotation; the ROTATION_0 pair (X, Z) is also used for
        // any other value.
        int x = SensorManager.AXIS_X, y = SensorManager.AXIS_Z;

        switch (rotation) {
            case Surface.ROTATION_0:
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_Z;
                break;
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Z;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Z;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Z;
                y = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        float[] temp = new float[9];
        SensorManager.remapCoordinateSystem(R, x, y, temp);
        float[] orientation = new float[3];
        // getOrientation fills azimuth, pitch and roll in radians, in that order.
        SensorManager.getOrientation(temp, orientation);

        // The declination at the user's current location corrects the heading
        // between magnetic north and true north.
        GeomagneticField geomagneticField;
        if (lastLocation != null) {
            geomagneticField = new GeomagneticField(
                    (float) lastLocation.getLatitude(),
                    (float) lastLocation.getLongitude(),
                    (float) lastLocation.getAltitude(),
                    System.currentTimeMillis());

            // Example: azimuth -0.5 rad, pitch 0, roll 0 and declination 3 give a heading of about
            // 28.6 - 3 - 0 = 25.6 degrees, and a pitch and roll of 0.
            updateOrientation(-Math.toDegrees(orientation[0]) - geomagneticField.getDeclination() - Math.toDegrees(orientation[2]), -Math.toDegrees(orientation[1]), -Math.toDegrees(orientation[2]));
        }
    }

    /**
     * Heading path used only when no rotation vector sensor exists. It smooths the magnetometer
     * reading, combines it with the gravity vector and updates only the azimuth, keeping the pitch
     * and roll set by the gravity or accelerometer handler.
     */
    private void onMagneticData(float[] event)
    {
        float[] R = new float[9];
        float[] I = new float[9];
        // Smoothing runs before getRotationMatrix, so both of its inputs are filtered values.
        geomagnetic = lowPass(event, geomagnetic);

        // Rotation matrix & inclination
        SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);

        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        int x = SensorManager.AXIS_X, y = SensorManager.AXIS_Z;

        switch (rotation) {
            case Surface.ROTATION_0:
                x = SensorManager.AXIS_X;
                y = SensorManager.AXIS_Z;
                break;
            case Surface.ROTATION_90:
                x = SensorManager.AXIS_Z;
                y = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                x = SensorManager.AXIS_MINUS_X;
                y = SensorManager.AXIS_MINUS_Z;
                break;
            case Surface.ROTATION_270:
                x = SensorManager.AXIS_MINUS_Z;
                y = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        float[] temp = new float[9];
        SensorManager.remapCoordinateSystem(R, x, y, temp);
        float[] orientation = new float[3];
        SensorManager.getOrientation(temp, orientation);

        GeomagneticField geomagneticField;
        if (lastLocation != null) {
            geomagneticField = new GeomagneticField(
                    (float) lastLocation.getLatitude(),
                    (float) lastLocation.getLongitude(),
                    (float) lastLocation.getAltitude(),
                    System.currentTimeMillis());
            // Pitch and roll are passed back unchanged from the shared orientation, so only the
            // heading moves.
            updateOrientation(-Math.toDegrees(orientation[0]) - geomagneticField.getDeclination(), this.orientation.getPitch(), this.orientation.getRoll());
        }
    }

    /**
     * Returns {angleZ, angleY} in degrees from a gravity-like vector. angleZ is the elevation of
     * the vector above the X-Y plane, and angleY is the direction of its X-Y part measured from Y
     * toward X. Example: (0, 9.8, 0) normalizes to (0, 1, 0) and gives 0 for both; (9.8, 0, 0)
     * gives angleY 90.
     */
    private double[] toTiltAngles(float[] event)
    {
        double angleY, angleZ;
        double ax = event[0];
        double ay = event[1];
        double az = event[2];
        double norm = Math.sqrt(ax * ax + ay * ay + az * az);

        // Normalize the accelerometer vector
        if (norm != 0) {
            ax = ax / norm;
            ay = ay / norm;
            az = az / norm;
        }

        // When ay is 0 and ax is not, atan2 is replaced by ±90 following the sign of ax.
        angleY = ay == 0.0 && ax != 0.0 ? 90d * Math.abs(ax) / ax : Math.toDegrees(Math.atan2(ax, ay));
        // Angle Z
        double gza = Math.sqrt(ay * ay + ax * ax);
        // gza is 0 only when both X and Y are 0. The angle is then +90 or -90, following the sign
        // of az.
        angleZ = gza == 0.0 ? 90d * Math.abs(az) / az : Math.toDegrees(Math.atan2(az, gza));

        // Index 0 is the Z angle and index 1 the Y angle; callers negate index 0 to get pitch and
        // use index 1 as roll.
        return new double[] { angleZ, angleY };
    }

    /**
     * Adds the transaction to the back stack so that Back returns to the previous screen.
     */
    public void showFragment(Fragment fragment)
    {
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.main_frame, fragment)
                .commit();
    }

    /**
     * Without a magnetometer, the heading is taken from movement: the initial azimuth of the WGS84
     * geodesic from the previous fix to this one. Example: moving due north gives 0 degrees and
     * due east about 90. The first fix only sets the baseline.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if (magneticSensor == null && lastLocation != null) {
            GeodesicData curLoc = Geodesic.WGS84.Inverse(lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    location.getLatitude(),
                    location.getLongitude(),
                    GeodesicMask.DISTANCE | GeodesicMask.AZIMUTH);
            orientation.setAzimuth(curLoc.azi1);
        }

        // Stored even when null, since getLastLocation can return null. A null value then clears
        // the baseline and notifies no one.
        lastLocation = location;
        if (lastLocation != null) {
            // Invoke call back
            if (listener != null) {
                listener.onLocation(lastLocation, orientation, magneticSensor != null);
            }
        }
    }

    /**
     * Location work starts only when both coarse and fine permissions are granted; otherwise the
     * client is disconnected, and nothing here requests the permissions.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            apiClient.disconnect();
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            apiClient.disconnect();
        }
        else {
            // Getting location
            onLocationChanged(LocationApis.fusedLocationApi.getLastLocation(apiClient));

            // Request location update
            requestLocationSettings();
        }
    }

    /**
     * If a fix already exists, a new listener gets the current location and orientation at once
     * instead of waiting for the next update; null stops delivery.
     */
    public void setListener(LocationCallback listener)
    {
        this.listener = listener;
        if (listener != null && lastLocation != null) {
            listener.onLocation(lastLocation, orientation, magneticSensor != null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Refer to the reference doc for ConnectionResult to see what error codes might
        // be returned in onConnectionFailed.
        Log.i("Location", "Connection failed: " + "ConnectionResult.getErrorCode() = " +
                result.getErrorCode());
    }

    /**
     * Copies the gravity sensor reading unfiltered and derives pitch and roll from it, keeping the
     * current azimuth.
     */
    public void onGravityData(float[] event)
    {
        gravity[0] = event[0];
        gravity[1] = event[1];
        gravity[2] = event[2];
        double[] tilt = toTiltAngles(gravity);
        updateOrientation(orientation.getAzimuth(), -tilt[0], tilt[1]);
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // Reconnecting leads back to onConnected, which reruns the settings check and restarts
        // updates.
        Log.i("Location", "Connection suspended");
        // Try to reconnect to location services automatically
        apiClient.connect();
    }

    /**
     * Pops the top back-stack entry first, so the new screen takes the old one's place in history
     * and Back skips the replaced screen.
     */
    public void replaceFragment(Fragment fragment)
    {
        getFragmentManager().popBackStack();
        getFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.main_frame, fragment)
                .commit();
    }

    /**
     * Registers only the sensors onCreate kept, all at the UI rate. The magnetometer is added only
     * when no rotation vector sensor exists, because onRotationVectorData already yields a
     * heading.
     */
    public void registerSensors()
    {
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (stepCounter != null) {
            sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_UI);
        }
        if (stepDetector != null) {
            sensorManager.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_UI);
        }
        if (gravitySensor != null) {
            sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (magneticSensor != null) {
            if (rotationSensor == null) {
                sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
            }
            // While TokenStore reports help enabled, each call shows either the compass
            // instructions or the no-compass warning.
            if (TokenStore.getInstance().getEnabled()) {
                InfoDialog
                        .newVideoInstance(DragonEggsResources.set_your_compass, R.raw.compass,
                                DragonEggsResources.compass_instruction, DragonEggsResources.ok_thanks)
                        .show(getFragmentManager(), "hasCompass");
            }
        }
        else {
            if (TokenStore.getInstance().getEnabled()) {
                InfoDialog
                        .newImageInstance(DragonEggsResources.warning, 0, DragonEggsResources.doesnot_have_compass,
                                DragonEggsResources.ok_thanks)
                        .show(getFragmentManager(), "noCompass");
            }
        }
    }

    /**
     * A single call removes this listener from every sensor it was registered for.
     */
    public void unregisterSensors()
    {
        // Unregister sensors
        sensorManager.unregisterListener(this);
    }

    /**
     * stopAlarms clears any pending alarms first. The popup receiver is registered before
     * firePopupAlarm, so a popup broadcast triggered by that alarm already has a receiver.
     */
    @Override
    protected void initScreen()
    {
        registerPopupReceiver();
        stopAlarms();
        firePopupAlarm();

        // Set home screen directly
        getFragmentManager().beginTransaction()
                .replace(R.id.main_frame, new MenuFragment())
                .commit();

        // Messages used by the feed expiration popups
        TokenStore.getInstance().saveMessages(DragonEggsResources.dont_forget_feed, DragonEggsResources.hungry_dragon,
                DragonEggsResources.starving_dragon, DragonEggsResources.bad_lord);

        // Show the help dialog on first run
        if (TokenStore.getInstance().getFirstRun()) {
            // First-run help: the secondary button turns help off through showTipsDisabled, and
            // the primary button only closes the dialog.
            InfoDialog
                    .newConfirmInstance(DragonEggsResources.what_a_find, R.drawable.compass,
                            DragonEggsResources.old_rusty_compass, DragonEggsResources.next,
                            DragonEggsResources.turn_off_help)
                    .setHelpListener(new BaseHelpDialog.HelpDialogListener()
                    {
                        @Override
                        public void onPrimaryAction()
                        {
                        }

                        @Override
                        public void onSecondaryAction()
                        {
                            showTipsDisabled();
                        }
                    })
                    .show(getFragmentManager(), "help");
        }

        // onStart also calls connect; this guard skips the call when the client is already
        // connected.
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    /**
     * Clearing the first-run flag stops initScreen from showing the first-run help again; the
     * dialog then confirms this to the user.
     */
    public void showTipsDisabled()
    {
        // Notify user
        TokenStore.getInstance().setFirstRun(false);
        InfoDialog
                .newImageInstance(DragonEggsResources.tips_disabled, R.drawable.help,
                        DragonEggsResources.may_turn_tips_again, getResources()
                        .getString(android.R.string.ok))
                .show(getFragmentManager(), "turnOffHelp");
    }

    /**
     * Builds a high-accuracy request (every 5 s, no faster than every 50 ms) and asks the settings
     * API whether the device can meet it. It then either starts the system resolution dialog,
     * offers an exit, or starts updates. The request stays in locationRequest, which
     * requestLocationUpdates needs.
     */
    protected void requestLocationSettings()
    {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(50L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        LocationApis.settingsApi
                .checkLocationSettings(apiClient, builder.build())
                .setResultCallback(new ResultHandler<LocationSettingsResult>()
                {
                    @Override
                    public void onResult(LocationSettingsResult result)
                    {
                        final com.google.android.gms.common.api.Status status = result.getStatus();
                        // Request code 1002 ties the resolution to its case in onActivityResult;
                        // any status not listed here leaves updates off.
                        switch (status.getStatusCode()) {
                            // Resolution required
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. Show the user a dialog to
                                // upgrade location settings
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check
                                    // the result in onActivityResult().
                                    status.startResolutionForResult(DragonEggsFragmentActivity.this, 1002);
                                }
                                catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                }
                                break;
                            // Location settings are not satisfied. However, there is no way
                            // to fix the settings so we won't show the dialog.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // The settings cannot be changed here, so the only real action
                                // offered is to finish the activity.
                                InfoDialog
                                        .newImageInstance(DragonEggsResources.error_of_setting, 0,
                                                DragonEggsResources.location_settings_na, DragonEggsResources.exit)
                                        .setHelpListener(new BaseHelpDialog.HelpDialogListener()
                                        {
                                            @Override
                                            public void onPrimaryAction()
                                            {
                                                // Exit from activity
                                                finish();
                                            }

                                            @Override
                                            public void onSecondaryAction()
                                            {
                                                // do nothing
                                            }
                                        })
                                        .show(getFragmentManager(), "noLocation");
                                break;
                            // this is OK
                            case LocationSettingsStatusCodes.SUCCESS:
                                // All location settings are satisfied. The client can initialize location
                                // requests here.
                                requestLocationUpdates();
                                break;
                        }
                    }
                });
    }

    /**
     * The value is stored whichever sensor reported it, and onSensorChanged compares it with
     * SENSOR_STATUS_UNRELIABLE before it uses rotation vector data.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        if (this.accuracy != accuracy) {
            this.accuracy = accuracy;
        }
    }

    /**
     * Handles only the 1002 settings resolution. On success it reruns the settings check, which
     * starts updates when that check returns SUCCESS; any other result shows a dialog whose Exit
     * button finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case 1002:
                // location settings are now in the correct state, continue from here.
                if (resultCode == Activity.RESULT_OK) {
                    // Get location settings
                    requestLocationSettings();
                }
                else {
                    // Let the user know the location settings are not available
                    InfoDialog
                            .newImageInstance(DragonEggsResources.location_settings_na, 0,
                                    DragonEggsResources.location_settings_na, DragonEggsResources.exit)
                            .setHelpListener(new BaseHelpDialog.HelpDialogListener()
                            {
                                @Override
                                public void onPrimaryAction()
                                {
                                    // End this activity
                                    finish();
                                }

                                @Override
                                public void onSecondaryAction()
                                {
                                    // don't do anything
                                }
                            })
                            .show(getFragmentManager(), "noSettings");
                }
                break;
        }
    }

    /**
     * Only while a HunterFragment is the listener does Back ask for confirmation first.
     */
    @Override
    public void onBackPressed()
    {
        // If the hunter fragment is on screen, ask before leaving
        if (listener != null && listener instanceof HunterFragment) {
            // Ask user to finish
            InfoDialog
                    .newConfirmInstance(DragonEggsResources.give_up, 0, DragonEggsResources.give_up_searching,
                            DragonEggsResources.give_up, getResources()
                            .getString(android.R.string.cancel))
                    .setHelpListener(new BaseHelpDialog.HelpDialogListener()
                    {
                        @Override
                        public void onPrimaryAction()
                        {
                            // This qualified super call reaches the superclass's Back handling
                            // from inside the anonymous listener, which skips this override so the
                            // dialog is not shown again.
                            DragonEggsFragmentActivity.super.onBackPressed();
                        }

                        @Override
                        public void onSecondaryAction()
                        {
                            // Do nothing
                        }
                    })
                    .show(getFragmentManager(), "confirmation");
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the location client and chooses sensors; the client only connects later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        apiClient = new PlayServicesClient.Builder(this)
                .addConnectionListener(this)
                .addFailureListener(this)
                .addApi(LocationApis.API)
                .build();

        // Get magnetic sensor if exist
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Save sensors
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The step sensor types exist only from KitKat on; on older versions both fields stay
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            stepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        }

        // Sensor priority is rotation vector, then gravity, then accelerometer. Example: a device
        // with all three keeps only rotationSensor; one without a rotation vector keeps
        // gravitySensor; the accelerometer is used only when neither exists.
        if (gravitySensor != null) {
            accelerometer = null;
        }
        if (rotationSensor != null) {
            gravitySensor = null;
            accelerometer = null;
        }

        // Gives the display rotation used when remapping axes.
        windowManager = this.getWindow().getWindowManager();
    }

    @Override
    protected void onDestroy()
    {
        // Disconnecting before super.onDestroy stops location callbacks before the activity is
        // torn down.
        apiClient.disconnect();

        super.onDestroy();
        // Unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
    }

    /**
     * Leaving the screen swaps popups for notifications: stopAlarms cancels both alarms and
     * requestAlarmUpdate schedules the notification alarm. Location updates and sensors are
     * stopped as well.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Stop the alarms and schedule them again
        stopAlarms();
        requestAlarmUpdate();

        // Stop location service
        if (apiClient.isConnected()) {
            LocationApis.fusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        unregisterSensors();
    }

    /**
     * Cancels the notification alarm and restarts the popup chain once initScreen has registered
     * the receiver; location updates resume only if connected and a request exists.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Reactivate Alarms
        stopAlarms();
        if (popupReceiver != null) {
            firePopupAlarm();
        }

        // Location service
        requestLocationUpdates();
    }

    /**
     * Each event is handled through an AsyncTask, on the main thread once it has run; the event's
     * values are copied in onPreExecute on the calling thread, because the framework reuses the event.
     */
    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        // doInBackground does nothing; the task only defers the handling to onPostExecute.
        new AsyncTask()
        {
            // Kept for its sensor reference, which onPostExecute compares against the sensor
            // fields.
            SensorEvent e;
            float[] values;

            @Override
            protected Object doInBackground(Object[] params)
            {
                return null;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                // Dispatch by sensor identity, so a sensor field nulled in onCreate never matches.
                // Rotation vector data is dropped while the stored accuracy is unreliable, and
                // magnetometer data is used only when there is no rotation vector sensor.
                if (e.sensor == rotationSensor) {
                    if (accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                        onRotationVectorData(values);
                    }
                }
                else if (e.sensor == magneticSensor && rotationSensor == null) {
                    onMagneticData(values);
                }
                else if (e.sensor == gravitySensor) {
                    onGravityData(values);
                }
                else if (e.sensor == accelerometer) {
                    onAccelerometerData(values);
                }
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                this.e = event;
                this.values = event.values.clone();
            }
        }.execute();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Connecting leads to onConnected, which starts the location flow.
        apiClient.connect();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Disconnecting also ends location updates until the next onStart.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

}
