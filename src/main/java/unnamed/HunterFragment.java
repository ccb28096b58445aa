/*
 * Guides the user to one point of interest passed in the fragment's arguments. Each location fix
 * is turned, off the main thread, into a distance and a compass-arrow turn; the target's bearing
 * relative to the view is then projected onto the screen so its image sits over the camera preview
 * whenever it falls inside the camera's field of view. The shared timestamp lastUpdateTime admits
 * one fix at a time: onLocation pushes it far ahead and updateOrientation resets it when its pass
 * ends. Search sounds run on one Handler, are stopped in onPause and restarted in onResume.
 * Tapping the image shows a too-far dialog, claims a dragon from the server, or opens the feeding
 * dialogs, depending on the target's type and subtype.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.Random;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicMask;

import org.apache.android.FragmentActivity;

/**
 * Holds the target and its Location, the view references, the camera view angles and screen size
 * in meters used for projection, and the audio and throttling state shared by the location
 * callback, the orientation pass and the sound schedulers.
 */
public class HunterFragment extends BaseFragment implements LocationCallback, DungeonCallbacks, StreamHost {
    /**
     * Bundle key under which newInstance stores the Poi and onCreate reads it back.
     */
    private final static String POINT_OF_INTEREST_LOCATION = "PoiLocation";
	private View rootView;
	private Poi poi;
	private Location poiLocation;
	private TextView distanceText;
	private TextView infoText;
	private TextView debugText;
    private ImageView compassView;
    private ImageView poiView;
    private FloatingActionButton streamButton;
    private ProgressBar progressBar;
    private SurfaceView portalView;
    /**
     * Display density read in onCreateView; it turns pixels into dp for the meter conversions in
     * updateScreenSize and turns projected dp offsets back into pixels in updateOrientation.
     */
    float density;
    /**
     * Height of the target in meters relative to the viewer. Only type 2 sets it, to -1.5, which
     * places eggs below eye level; every other type keeps 0.
     */
    private double verticalOffset = 0;
    /**
     * Real-world width of the target in meters, used to scale its image. It stays 0 for any type
     * and subtype pair that onCreateView does not match.
     */
    private double objectSize = 0;
    private double objectHeight = 0;
    /**
     * Screen width and height in meters, set by updateScreenSize; the height is always taken as
     * four thirds of the width.
     */
    private double screenWidthMeters;
    private double screenHeightMeters;
    /**
     * Focal length in meters with a 3 mm default. loadCameraParams replaces it only when it runs.
     */
    private double focalLength = 0.003f;
    /**
     * Camera view angles in degrees. loadCameraParams sets them only when a back camera is found;
     * updateOrientation takes the smaller one for the screen width and the larger one for the
     * height.
     */
    private double horizontalAngle = 0;
    private double verticalAngle = 0;
    /**
     * Starts true, so a tap shows the too-far dialog until an orientation pass with the target in
     * view clears it.
     */
    private boolean tooFar = true;
    private MediaPlayer rustyCreekPlayer;
    private MediaPlayer radarPlayer;
    private MediaPlayer searchPlayer;
    /**
     * searchActive is set once by startSearch; searchPending is set by onDungeonShown and read on
     * the next resume.
     */
    private boolean searchActive = false;
    private boolean searchPending = false;
    private Handler handler = new Handler();
    /**
     * 0 makes the first ambient clip play at once; later clips wait a random 1 to 30 seconds.
     */
    private long rustyCreekDelay = 0;
    /**
     * Radar period in milliseconds, or -1 for silence. updateOrientation sets distance times 500
     * while the target lies outside the view and within 50 m; scheduleRadar pings only when the
     * value is above 1000, that is, beyond 2 m.
     */
    private long radarInterval = -1;
    private long lastUpdateTime = System.currentTimeMillis() - 5000; // time of the last compass update to limit refresh rate
    /**
     * Azimuths in degrees of the last movement step and from the new fix to the target. Only
     * onLocation's movement branch writes them, after a step longer than 0.1 m; until then they
     * hold -1.
     */
    private float previousBearing = -1;
    private float targetBearing = -1;
    /**
     * Last geodesic distance to the target in meters. onLocation's onPostExecute writes it, and
     * the next task copies it in onPreExecute.
     */
    private float lastDistance;
    /**
     * Previous fix, used to derive a heading from movement when no orientation sensor is used. It
     * is replaced only after the user moves more than 0.1 m.
     */
    private Location lastLocation;
    /**
     * True while the feed dialog is open. updateOrientation then skips projection, so the image
     * stays centered where the feed animation put it.
     */
    private boolean feeding = false;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * arguments arrive through newInstance instead.
     */
    public HunterFragment(){}

	/**
	 * Passes the target through the arguments Bundle rather than a field, so the target survives
	 * re-creation; onCreate requires this key.
	 */
	public static HunterFragment newInstance(Poi poi) {
        HunterFragment fragment = new HunterFragment();
        Bundle args = new Bundle();
        args.putSerializable(POINT_OF_INTEREST_LOCATION, poi);
        fragment.setArguments(args);
        return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public boolean canHandleBack() {
        return true;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without the key the fragment leaves at once through onBackPressed. Coordinates are
        // stored as strings, so a non-numeric value makes Double.parseDouble throw
        // NumberFormatException here.
        if (getArguments() != null && getArguments().containsKey(POINT_OF_INTEREST_LOCATION)) {
            poi = (Poi) getArguments().getSerializable(POINT_OF_INTEREST_LOCATION);
            if(poi == null){
                getActivity().onBackPressed();
            }
            // The provider string only labels the Location; only latitude and longitude are used,
            // as the target for distance and bearing calculations.
            poiLocation = new Location("POI");
            poiLocation.setLatitude(Double.parseDouble(poi.getLatitude()));
            poiLocation.setLongitude(Double.parseDouble(poi.getLongitude()));
        }else{
            getActivity().onBackPressed();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Density must be read before resizePortal below, because updateScreenSize divides by it.
        density = getActivity().getResources().getDisplayMetrics().density;
		rootView = inflater.inflate(R.layout.hunter_layout, container, false);
		this.distanceText = (TextView) rootView.findViewById(R.id.distance);
		this.infoText = (TextView) rootView.findViewById(R.id.tv_text);
        this.debugText = (TextView) rootView.findViewById(R.id.tv_text1);
        this.portalView = (SurfaceView) rootView.findViewById(R.id.portal);
        this.streamButton = (FloatingActionButton) rootView.findViewById(R.id.fab_stream);
        this.compassView = (ImageView) rootView.findViewById(R.id.iv_compass);
        this.poiView = (ImageView) rootView.findViewById(R.id.iv_poi);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        poiView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPoiClicked();
            }
        });

        // Sizes the preview surface for the current stream mode before the camera parameters are
        // read.
        resizePortal();
        // Mode 0 is the state in which the stream button starts a stream; only then are the back
        // camera's parameters read here.
        if (StreamManager.getInstance().getMode() == 0)
            this.focalLength = loadCameraParams();

		// The button is disabled and the spinner shown until the request resolves. In the stop
		// branch they are restored here only when stopStream returns false; otherwise they stay
		// disabled and visible as far as this method goes.
		streamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
                button.setClickable(false);
                progressBar.setVisibility(View.VISIBLE);
				if (StreamManager.getInstance().getMode() != 0) {
                    if (!((FragmentActivity) getActivity()).stopStream(false)) {
                        progressBar.setVisibility(View.GONE);
                        button.setClickable(true);
                    }
				} else {
                    // Reloading the parameters before each start opens and releases the back
                    // camera inside loadCameraParams, so the camera is free again by the time
                    // startStream is called.
                    focalLength = loadCameraParams();
                    ((FragmentActivity) getActivity()).startStream(portalView, CameraSettings.Facing.BACK, new StreamManager.StreamListener() {
                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                            button.setClickable(true);
                        }

                        @Override
                        public void onStreamStarted(VideoStream stream) {
                            progressBar.setVisibility(View.GONE);
                            button.setClickable(true);
                            // Stop icon and arrow image while streaming; onStreamStopped switches
                            // back to the start icon and compass body.
                            streamButton.setImageResource(R.drawable.stop_stream);
                            compassView.setImageResource(R.drawable.compassarrow);
                        }

                        @Override
                        public void onCancelled() {
                            progressBar.setVisibility(View.GONE);
                            button.setClickable(true);
                        }

                        @Override
                        public void onStreamStopped() {
                            progressBar.setVisibility(View.GONE);
                            button.setClickable(true);
                            streamButton.setImageResource(R.drawable.start_stream);
                            compassView.setImageResource(R.drawable.compassbody);
                        }

                        @Override
                        public int getCameraType() {
                            return 0;
                        }
                    });
                }
			}
		});
        // Type and subtype pick the image and real width. Type 2 subtype 2 is an egg 1.53 m wide.
        // Type 3 subtypes 1 to 5 are food sources 3.2 m wide, for example subtype 3 gives the
        // fishing image. Any other pair keeps the layout's image and an objectSize of 0.
        switch (poi.getType()){
            case 2:
                // Set for every type 2 subtype, including those that get no image below.
                verticalOffset = -1.5;
                switch (poi.getSubtype()){
                    case 2:
                        poiView.setImageResource(R.drawable.egg_found);
                        objectSize = 1.53;
                        objectHeight = 1.34;
                        break;
                }
                break;
            case 3:
                switch (poi.getSubtype()) {
                    case 3:
                        poiView.setImageResource(R.drawable.fishing);
                        objectSize = 3.2;
                        objectHeight = 2.97;
                        break;
                    case 2:
                        poiView.setImageResource(R.drawable.garden);
                        objectSize = 3.2;
                        objectHeight = 2.14;
                        break;
                    case 1:
                        poiView.setImageResource(R.drawable.meadow);
                        objectSize = 3.2;
                        objectHeight = 2.14;
                        break;
                    case 4:
                        poiView.setImageResource(R.drawable.birds);
                        objectSize = 3.2;
                        objectHeight = 2.14;
                        break;
                    case 5:
                        poiView.setImageResource(R.drawable.sheeps);
                        objectSize = 3.2;
                        objectHeight = 2.14;
                        break;
                }
                break;
        }
        return rootView;
	}

    /**
     * Returns the focal length in meters and, as a side effect, sets both view angles. It opens
     * only the first back camera in index order and releases it before returning. Without the
     * camera feature, or with no back camera, it returns the 3 mm default and leaves the angles
     * unchanged.
     */
    private float loadCameraParams(){
        PackageManager pm = getActivity().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            int camIndex = -1;
            float cameraFocalLength = 0.003f; //3mm fallback
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camIndex = i;
                    break;
                }
            }
            if (camIndex >= 0) {
                Camera camera = Camera.open(camIndex);
                // The camera API reports focal length in millimeters; dividing by 1000 gives
                // meters, so 4.2 mm becomes 0.0042.
                cameraFocalLength = camera.getParameters().getFocalLength() / 1000;
                horizontalAngle = camera.getParameters().getHorizontalViewAngle();
                verticalAngle = camera.getParameters().getVerticalViewAngle();
                camera.release();
                // Angles outside 20 to 160 degrees are replaced by fixed defaults. Half of such an
                // angle feeds a tangent in updateOrientation, which grows without bound as the
                // angle nears 180 and collapses the view plane as it nears 0.
                if (horizontalAngle > 160 || horizontalAngle < 20)
                    horizontalAngle = 67.5746994018554;
                if (verticalAngle > 160 || verticalAngle < 20)
                    verticalAngle = 53.29880142211914;
            }
            return cameraFocalLength;
        }
        return 0.003f; //3mm fallback
    }

    /**
     * Tapping is disabled first so that one tap opens one dialog. Each branch re-enables it from a
     * dismiss or button callback, except a successful claim, which leaves the screen.
     */
    private void onPoiClicked(){
        poiView.setClickable(false);

        // tooFar comes from the most recent orientation pass that had the target in view.
        if(tooFar){
            (new TooFarDialog()).setDismissListener(new TooFarDialog.DismissListener() {
                @Override
                public void onDismissed() {
                    poiView.setClickable(true);
                }
            }).show(getFragmentManager(),"tooFar");
        }else {
            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
            // Type 2 subtype 1 claims at once. Subtype 2, the egg, first shows a congratulation
            // dialog during the first run; both of its buttons claim, and the second also turns
            // tips off.
            switch (poi.getType()){
                case 2:
                    switch (poi.getSubtype()){
                        case 1:
                            claimDragon(poi);
                            break;
                        case 2:
                            if(TokenStore.getInstance().getFirstRun()) {
                                InfoDialog.newConfirmInstance(DragonEggsResources.congratulations, 0,
                                                DragonEggsResources.found_first_dragon,
                                                DragonEggsResources.next,
                                                DragonEggsResources.turn_off_help)
                                        .setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                                            @Override
                                            public void onPrimaryAction() {
                                                claimDragon(poi);
                                            }

                                            @Override
                                            public void onSecondaryAction() {
                                                claimDragon(poi);
                                                ((DragonEggsFragmentActivity) getActivity()).showTipsDisabled();
                                            }
                                        }).show(getFragmentManager(), "help");
                            }else{
                                claimDragon(poi);
                            }
                            break;
                    }
                    break;
                // Type 3 is a food source. The user picks a dragon; if the dragon's food type
                // differs from the subtype, a growl dialog names what it eats, otherwise feeding
                // starts.
                case 3:
                    DragonPickerDialog.newInstance(R.layout.feed_dragon_card).setListener(new DragonPickerDialog.DragonPickListener() {
                        @Override
                        public void onDismissed() {
                            poiView.setClickable(true);
                        }

                        @Override
                        public void onDragonPicked(final Dragon dragon) {
                            // Food type numbers match the type 3 subtypes in onCreateView: 1
                            // meadow is herbs, 2 garden is fruits, 3 fishing is fish, 4 birds, 5
                            // sheep is meat. Any other value leaves the food name empty.
                            if(dragon.getFoodType() != poi.getSubtype()){
                                String food = "";
                                switch (dragon.getFoodType()){
                                    case 1:
                                        food = DragonEggsResources.herbs_greens;
                                        break;
                                    case 2:
                                        food = DragonEggsResources.fruits_vegetables;
                                        break;
                                    case 3:
                                        food = DragonEggsResources.fish;
                                        break;
                                    case 4:
                                        food = DragonEggsResources.birds;
                                        break;
                                    case 5:
                                        food = DragonEggsResources.meat;
                                        break;
                                }
                                InfoDialog.newAudioInstance(R.raw.growl, dragon.getIcon(),
                                        DragonEggsResources.i_eat_only + " " + food,
                                        getResources().getString(android.R.string.ok))
                                .setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                                    @Override
                                    public void onPrimaryAction() {
                                        poiView.setClickable(true);
                                    }

                                    @Override
                                    public void onSecondaryAction() {
                                        poiView.setClickable(true);
                                    }
                                }).show(getFragmentManager(), "noFeed");
                            }else {
                                // Returns the image to the center at full scale and no rotation,
                                // and hides the arrow. feeding is set afterwards so
                                // updateOrientation stops moving the image while the dialog is
                                // open.
                                poiView.setVisibility(View.VISIBLE);
                                poiView.animate()
                                        .scaleX(1)
                                        .scaleY(1)
                                        .translationX(0)
                                        .translationY(0)
                                        .rotation(0)
                                        .setDuration(300);
                                compassView.setVisibility(View.GONE);

                                feeding = true;
                                FeedDragonDialog.newInstance(dragon).setOnFeedListener(
                                        new FeedDragonDialog.FeedFinishedListener() {
                                            @Override
                                            public void onFeedFinished(boolean fed) {
                                                if (fed) {
                                                    InfoDialog.newAudioInstance(R.raw.growl, dragon.getIcon(),
                                                            DragonEggsResources.very_good_lord,
                                                            getResources().getString(android.R.string.ok))
                                                            .setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                                                                @Override
                                                                public void onPrimaryAction() {
                                                                    poiView.setClickable(true);
                                                                }

                                                                @Override
                                                                public void onSecondaryAction() {
                                                                    poiView.setClickable(true);
                                                                }
                                                            }).show(getFragmentManager(), "feed");
                                                } else {
                                                    poiView.setClickable(true);
                                                }
                                                // Cleared whether or not the dragon was fed, so
                                                // projection resumes on the next orientation pass.
                                                feeding = false;
                                            }
                                        }).show(getFragmentManager(), "dragons");
                            }
                        }
                    }).show(getFragmentManager(), "dragons");
                    break;
            }

        }
    }

    /**
     * Converts the display width to meters on a 160 dp per inch basis. Pixels divided by density
     * give dp, and dp times 0.0254/160 give meters. For example, 1080 px at density 3 is 360 dp,
     * or 0.05715 m.
     */
    private void updateScreenSize(){
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        int width = displaySize.x;
        int height = displaySize.y;
        double scaleToMeters = 0.0254 / 160d; //inches per pixel divided by density
        screenWidthMeters = width / density * scaleToMeters;
        // The height is not measured from the display; it is fixed at a 3:4 portrait ratio,
        // matching the portrait portal shape in mode 11.
        screenHeightMeters = screenWidthMeters * 4 / 3;
    }

    /**
     * Requests a "GetPunit" with size 256 and parses the response JSON into a Dragon with Gson. On
     * success the new dragon starts at full hit points, gets a stamina end time, is stored and
     * announced. A null parse shows the lost-egg dialog. Either way the fragment leaves through
     * onBackPressed. On a server error the user stays and may tap again.
     */
    private void claimDragon(final Poi poi){
        progressBar.setVisibility(View.VISIBLE);
        ServerApi.ServerRequest call = ServerApi.request("GetPunit");
        call.addParam("size", "256");
        call.execute(new ServerApi.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Dragon dragon = new Gson().fromJson(response, Dragon.class);
                progressBar.setVisibility(View.GONE);
                if (dragon != null) {
                    //save new dragon
                    dragon.setHitPoints(dragon.getMaxHitPoints());
                    // 1000 * 60 * 60 is 3,600,000 ms, so stamina ends one hour after the claim.
                    dragon.setStaminaEndTime(System.currentTimeMillis() + 1000 * 60 * 60);
                    TokenStore.getInstance().addToken(dragon);
                    // The activity is captured now because the fragment is popped right after the
                    // dialog is shown, and the dialog callbacks then need the activity's fragment
                    // manager.
                    final DragonEggsFragmentActivity activity = (DragonEggsFragmentActivity) getActivity();
                    InfoDialog.newFullInstance(DragonEggsResources.new_dragon_found,
                            R.raw.growl,
                            dragon.getIcon(),
                            String.format("%s\n%s",
                                    String.format(DragonEggsResources.i_am, dragon.getName()),
                                    DragonEggsResources.i_am_hungry),
                            getResources().getString(android.R.string.ok),
                            DragonEggsResources.more)
                            .setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                                @Override
                                public void onPrimaryAction() {
                                    // Only during the first run does closing the dialog, or
                                    // closing the detail view, lead on to the dungeon screen.
                                    if (TokenStore.getInstance().getFirstRun()) {
                                        activity.showFragment(new DungeonFragment());
                                    }
                                }

                                @Override
                                public void onSecondaryAction() {
                                    DragonDetailDialog.newInstance(dragon)
                                            .setDismissListener(new DragonDetailDialog.DismissListener() {
                                                @Override
                                                public void onDismissed() {
                                                    if (TokenStore.getInstance().getFirstRun()) {
                                                        activity.showFragment(new DungeonFragment());
                                                    }
                                                }
                                            })
                                            .show(activity.getFragmentManager(), "details");
                                }
                            }).show(getFragmentManager(), "found");
                } else {
                    InfoDialog.newImageInstance(DragonEggsResources.egg_not_found,
                            R.drawable.egg_found,
                            DragonEggsResources.lost_dragon_egg,
                            null)
                            .show(getFragmentManager(), "found");
                }
                ((DragonEggsFragmentActivity) getActivity()).setListener(null); //prevent other actions
                //success or error
                getActivity().onBackPressed();
            }

            @Override
            public void onError(String response) {
                //error
                progressBar.setVisibility(View.GONE);
                // Re-enabled so the same tap can retry the claim.
                poiView.setClickable(true);
                Snackbar.make(rootView, "Server error, try again", Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void resizePortal() {
        updateScreenSize();
        final RelativeLayout parent = (RelativeLayout) (portalView.getParent());
        parent.post(new Runnable() {
            @Override
            public void run() {
                portalView.setVisibility(View.GONE);
                portalView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted runnables can run after the fragment is detached, when
                        // getResources would throw IllegalStateException.
                        if (HunterFragment.this.isAdded()) {
                            if (getResources().getBoolean(R.bool.landscape)) {
                                int parentHeight = parent.getHeight();
                                portalView.getLayoutParams().height = parentHeight;

                                if (StreamManager.getInstance().getMode() == 10) {
                                    portalView.getLayoutParams().width = Math.round(parentHeight * 4 / 3);
                                } else if (StreamManager.getInstance().getMode() == 11) {
                                    portalView.getLayoutParams().width = Math.round(parentHeight * 3 / 4);
                                }
                            } else {
                                Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                                        .getDefaultDisplay();
                                Point displaySize = new Point();
                                display.getSize(displaySize);
                                int width = displaySize.x;
                                portalView.getLayoutParams().width = width;

                                if (StreamManager.getInstance().getMode() == 10) {
                                    portalView.getLayoutParams().height = Math.round(width * 3 / 4);
                                } else if (StreamManager.getInstance().getMode() == 11) {
                                    portalView.getLayoutParams().height = Math.round(width * 4 / 3);
                                }
                            }
                            // Showing the view in a further post lets the new size be laid out
                            // before the surface reappears; in mode 0 it stays hidden.
                            if (StreamManager.getInstance().getMode() != 0) {
                                portalView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        portalView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDungeonShown() {
        searchPending = true;
    }

    @Override
	public void onResume() {
		super.onResume();
        ((FragmentActivity) getActivity()).onChildResumed();
        ((DragonEggsFragmentActivity)getActivity()).setListener(this);
		// The search starts at most once per instance, because searchActive is never cleared. Once
		// it has played its sounds, a resume starts again what onPause stopped.
		if(searchPending && !searchActive)
            startSearch();
        else if(searchActive && searchPlayer != null) {
            ((DragonEggsFragmentActivity) getActivity()).registerSensors();
            // Restarts the sounds that releaseAudio stopped in onPause, in the same order that
            // startSearch uses.
            playRustyCreek();
            scheduleRadar();
            playSearchLoop();
        }
        // Recomputed on each resume because the display width may change between a pause and a
        // resume.
        updateScreenSize();
	}

	@Override
	public void onPause() {
		super.onPause();
        // Hides the activity's splash image whenever this fragment pauses.
        getActivity().findViewById(R.id.splash_image).setVisibility(View.GONE);
        ((FragmentActivity) getActivity()).onChildPaused();
        ((DragonEggsFragmentActivity) getActivity()).setListener(null);
        ((DragonEggsFragmentActivity) getActivity()).unregisterSensors();
        // Cancels every pending Handler callback, which ends both the ambient and radar chains,
        // and releases the players.
        releaseAudio();
	}

    @Override
    public void onStop() {
        super.onStop();
        // When a stream is running it is stopped here and the audio route is reset to normal mode
        // with the speakerphone off.
        portalView.setVisibility(View.GONE);
        ((FragmentActivity) getActivity()).onChildStopped();

        if(StreamManager.getInstance().getMode() != 0) {
            StreamManager.getInstance().stop(true);
            ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
        }
    }

    /**
     * Sets the flag first so that a resume during the help dialogs does not start a second search.
     * During a first run with no tokens yet, help dialogs come before the sounds; each button path
     * that starts the search registers sensors, then plays the ambient clip, radar and search
     * loop.
     */
    private void startSearch(){
        searchActive = true;
        if(TokenStore.getInstance().getFirstRun() && TokenStore.getInstance().getTokens().size()<1){
            InfoDialog.newConfirmInstance(DragonEggsResources.search_mode, 0,
                    DragonEggsResources.search_window+"\n"+DragonEggsResources.arrow_seize_up,
                    DragonEggsResources.next,
                    DragonEggsResources.turn_off_help)
                    .setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                        @Override
                        public void onPrimaryAction() {
                            if(TokenStore.getInstance().getFirstRun()) {
                                InfoDialog.newConfirmInstance(DragonEggsResources.search_mode,
                                                R.drawable.button,
                                                DragonEggsResources.use_cam_for_fun,
                                                DragonEggsResources.next,
                                                DragonEggsResources.turn_off_help)
                                        .setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                                            @Override
                                            public void onPrimaryAction() {
                                                ((DragonEggsFragmentActivity) getActivity()).registerSensors();
                                                playRustyCreek();
                                                scheduleRadar();
                                                playSearchLoop();
                                            }

                                            @Override
                                            public void onSecondaryAction() {
                                                ((DragonEggsFragmentActivity) getActivity()).showTipsDisabled();
                                                ((DragonEggsFragmentActivity) getActivity()).registerSensors();
                                                playRustyCreek();
                                                scheduleRadar();
                                                playSearchLoop();
                                            }
                                        }).show(getFragmentManager(), "help");
                            }
                        }

                        @Override
                        public void onSecondaryAction() {
                            ((DragonEggsFragmentActivity)getActivity()).showTipsDisabled();
                            ((DragonEggsFragmentActivity) getActivity()).registerSensors();
                            playRustyCreek();
                            scheduleRadar();
                            playSearchLoop();
                        }
                    }).show(getFragmentManager(),"help");
        }else{
            ((DragonEggsFragmentActivity) getActivity()).registerSensors();
            playRustyCreek();
            scheduleRadar();
            playSearchLoop();
        }
    }

    /**
     * Picks one of two ambient clips with equal odds and posts it after rustyCreekDelay. Each run
     * starts the clip and calls this method again, so clips chain until releaseAudio removes the
     * callbacks. The delay is updated after posting, so the first call waits 0 ms and later calls
     * wait the new random value.
     */
    private void playRustyCreek(){
        final int rustyCreek;
        // A new Random seeded with the current time is made on each call.
        if((new Random(System.currentTimeMillis())).nextDouble()>=0.5){
            rustyCreek = R.raw.rusty_creek_0;
        }else{
            rustyCreek = R.raw.rusty_creek_1;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rustyCreekPlayer = MediaPlayer.create(getActivity(), rustyCreek);
                rustyCreekPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                rustyCreekPlayer.start();
                playRustyCreek();
            }
        }, rustyCreekDelay);
        // Ranges from 1000 to 30000 ms; for example, Math.random() of 0.5 gives 1000 + 14500 =
        // 15500 ms.
        rustyCreekDelay = (long) (1000+(29000*Math.random()));
    }

    private void releaseAudio(){
        handler.removeCallbacksAndMessages(null);
        if(rustyCreekPlayer!=null)
            rustyCreekPlayer.release();
        if(radarPlayer!=null)
            radarPlayer.release();
        if(searchPlayer!=null)
            searchPlayer.release();
    }

    /**
     * One runnable reposts itself for as long as the Handler keeps it. The Handler treats the
     * initial -1 delay as 0. When radarInterval exceeds 1000 ms it pings and waits that long, so a
     * target 10 m away pings every 5000 ms; otherwise it checks again after 1 second.
     */
    private void scheduleRadar(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(radarInterval>1000) {
                    radarPlayer = MediaPlayer.create(getActivity(), R.raw.radar);
                    radarPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                    radarPlayer.start();
                    handler.postDelayed(this, radarInterval);
                }else{
                    handler.postDelayed(this, 1000);
                }
            }
        }, radarInterval);
    }

    /**
     * A looping player does not signal completion, so the search sound plays until releaseAudio
     * releases it.
     */
    private void playSearchLoop(){
        searchPlayer = MediaPlayer.create(getActivity(), R.raw.search);
        searchPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                searchPlayer.release();
            }
        });
        searchPlayer.setLooping(true);
        searchPlayer.start();
    }

    /**
     * azimuth is the target's bearing relative to the view, where 0 or 360 means straight ahead,
     * and distance is in meters. The projection runs in the background and onPostExecute moves the
     * image or shows the arrow. Its result array holds the two scaling factors, the two pixel
     * offsets and the view plane size; only the first factor and the offsets are read.
     */
    void updateOrientation(final float azimuth, final double pitch, final double roll, final float distance, final float accuracy){
        final double minAngle = Math.min(horizontalAngle, verticalAngle);
        final double maxAngle = Math.max(horizontalAngle, verticalAngle);
        // While feeding, only the timestamp is refreshed; this reopens onLocation's throttle,
        // which it pushed 50 seconds ahead.
        if(feeding){
            lastUpdateTime = System.currentTimeMillis();
        }else {
            new AsyncTask<Void, Void, Double[]>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Double[] doInBackground(Void... params) {
                    Double[] poiInfo = null;
                    //localOffsets are flipped since we move the image, not camera view plane
                    // height of view plane in pixels is related to real world voew plane by one to many ratio
                    // view plane in meters is defined by view angles (as opposed to screen measurements)
                    // change in height in pixels caused by pitch will be the lengths of the view plane divided by length of real world view plane multiplied by the tangent of angle
                    double verticalOffsetAngle = Math.toDegrees(Math.atan(-HunterFragment.this.verticalOffset / distance));// in degrees

                    //(distance to object [meters]) * (view plane height [pixels]) / (view plane [meters]) = object height [pixels]
                    double viewPlaneWidth = ((2 * distance * Math.sin(Math.toRadians(minAngle / 2))) / Math.cos(Math.toRadians(minAngle / 2)));
                    // Each size is 2·d·tan(angle/2); for example, 10 m with a 53.3 degree angle
                    // gives about 10.04 m.
                    double viewPlaneHeight = ((2 * distance * Math.sin(Math.toRadians(maxAngle / 2))) / Math.cos(Math.toRadians(maxAngle / 2)));
                    // Sideways distance of the target from the view axis in meters, d·tan(360 -
                    // azimuth); its sign is reversed because the image moves, not the camera.
                    double localXOffset = ((distance * Math.sin(Math.toRadians((360 - azimuth)))) / Math.cos(Math.toRadians((360 - azimuth))));
                    // Vertical displacement uses the slant range sqrt(d² + offset²) and the
                    // tangent of pitch plus the height angle.
                    double localYOffset = ((Math.sqrt((distance * distance) + (HunterFragment.this.verticalOffset * HunterFragment.this.verticalOffset)) * Math.sin(Math.toRadians((pitch + verticalOffsetAngle)))) / Math.cos(Math.toRadians((pitch + verticalOffsetAngle))));

                    if (distance > 50) {// radar is disabled above 50m
                        radarInterval = -1;
                    } else if (azimuth > minAngle / 2 && azimuth < 360 - (minAngle / 2) || pitch + verticalOffsetAngle > maxAngle / 2 || pitch + verticalOffsetAngle < -maxAngle / 2) {
                        radarInterval = (long) (distance * 500);
                    } else {
                        radarInterval = -1;

                        // The factors map view-plane meters to screen meters; multiplying by
                        // 160/0.0254 turns meters into dp, and density later turns dp into pixels.
                        double horizontalScalingFactor = screenWidthMeters / viewPlaneWidth;
                        double verticalScalingFactor = screenHeightMeters / viewPlaneHeight;
                        localXOffset = localXOffset * horizontalScalingFactor * 160 / 0.0254;//px
                        localYOffset = localYOffset * verticalScalingFactor * 160 / 0.0254;

                        // Rotates the offset vector by the device roll so the image follows the
                        // tilt; cos(90 - roll) equals sin(roll) and sin(90 - roll) equals
                        // cos(roll).
                        double horizontalOffset = (localXOffset * Math.cos(Math.toRadians(-roll))) + (localYOffset * Math.sin(Math.toRadians(-roll)));
                        double verticalOffset = (localXOffset * Math.cos(Math.toRadians(90 - roll))) + (localYOffset * Math.sin(Math.toRadians(90 - roll)));
                        horizontalOffset = horizontalOffset * density;
                        verticalOffset = density * verticalOffset;
                        poiInfo = new Double[]{horizontalScalingFactor, verticalScalingFactor, horizontalOffset, verticalOffset, viewPlaneWidth, viewPlaneHeight};

                    }
                    return poiInfo;
                }

                @Override
                protected void onPostExecute(Double[] results) {
                    super.onPostExecute(results);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Azimuth: ").
                            append(String.format("%.2f\n", azimuth)).
                            append("Pitch: ").
                            append(String.format("%.2f\n", pitch)).
                            append("Roll: ").
                            append(String.format("%.2f\n", roll));

                    debugText.setText(sb.toString());
                    if (results != null) {
                        // Reachable only when under 10 m and no farther than twice the fix
                        // accuracy; 8 m with 5 m accuracy is reachable, with 3 m it is not.
                        // Out-of-view passes keep the previous value.
                        tooFar = distance < 10 && distance <= accuracy * 2 ? false : true;
                        if(poiView.getVisibility() == View.GONE) {
                            poiView.setVisibility(View.VISIBLE);
                        }
                        if(poiView.getVisibility() == View.VISIBLE) {
                            compassView.setVisibility(View.GONE);
                        }

                        // Measured image width converted to meters on the same 160 dp per inch
                        // basis; before the first measure the width is 0, and the screen width is
                        // used instead.
                        final double actualWidth = poiView.getMeasuredWidth() * 0.0254 / (160 * density);//in m
                        double totalWidth = actualWidth == 0 ? screenWidthMeters : actualWidth;
                        double currentSize = objectSize;

                        // Scales the image so its width matches the target's real width as
                        // projected. For example, 0.005 screen meters per view meter, times 3.2 m,
                        // over a 0.02 m image gives a scale of 0.8.
                        double viewScale = (results[0] * currentSize) / totalWidth;
                        poiView.animate()
                                .scaleX((float)viewScale)
                                .scaleY((float)viewScale)
                                .translationX(results[2].floatValue())
                                .translationY(results[3].floatValue())
                                .rotation((float)roll)
                                .setDuration(150);
                    } else {
                        // Out of view, or past 50 m, the image hides and the compass arrow takes
                        // its place.
                        if(poiView.getVisibility() == View.VISIBLE) {
                            poiView.setVisibility(View.GONE);
                        }
                        if(compassView.getVisibility() == View.GONE){
                            compassView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reopens onLocation's throttle; the next fix is accepted once 100 ms have
                    // passed.
                    lastUpdateTime = System.currentTimeMillis();
                }
            }.execute();
        }
    }

    @Override
    public void onLocation(Location location, OrientationData info, boolean useOrientation) {
        if(System.currentTimeMillis()>(lastUpdateTime+100)){
            lastUpdateTime = System.currentTimeMillis() + 50000; //select new update when finished

            new AsyncTask<Void, Void, Float[]>() {
                private Location fix;
                private float bearing;
                private double orientation;
                private float distance;

                // Runs on the main thread and copies the fix, the arrow's current rotation, the
                // sensor azimuth and the last distance, so the background step reads no views.
                @Override
                protected void onPreExecute() {
                    fix = new Location(location);
                    bearing = compassView.getRotation();
                    orientation = info.getAzimuth();
                    distance = lastDistance;
                    super.onPreExecute();
                }

                @Override
                protected Float[] doInBackground(Void... params) {
                    float arrowRotation = bearing;
                    float difference = 0;
                    float bearingValue = 0;
                    GeodesicData result =  Geodesic.WGS84.Inverse(
                            fix.getLatitude(),
                            fix.getLongitude(),
                            poiLocation.getLatitude(),
                            poiLocation.getLongitude(),
                            GeodesicMask.DISTANCE);
                    // s12 is the geodesic distance in meters on the WGS84 ellipsoid.
                    float newDistance = (float)result.s12;
                    // difference is old minus new, so distance becomes the new value: 20 m then 18
                    // m gives difference 2 and distance 18. On the first fix lastDistance is 0, so
                    // the difference is negative.
                    difference = distance - newDistance;
                    distance = distance - difference;//get it to the target

                    //derive true north from actual movement, not magnetic sensor
                    if(useOrientation){
                        // With the sensor, the relative bearing is the bearing to the target minus
                        // the device azimuth.
                        bearingValue = (float) (fix.bearingTo(poiLocation) - orientation);
                    }else {
                        if(lastLocation==null) {
                            bearingValue = fix.bearingTo(poiLocation);
                            lastLocation = fix;
                        }else {
                            // Without a step of more than 0.1 m, the bearing stored on
                            // lastLocation by the previous step is reused.
                            float correctedBearing = lastLocation.getBearing();

                            GeodesicData prevLocationToNewLocation = Geodesic.WGS84.Inverse(
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude(),
                                    fix.getLatitude(),
                                    fix.getLongitude(),
                                    GeodesicMask.DISTANCE | GeodesicMask.AZIMUTH);

                            if (prevLocationToNewLocation.s12 > 0.1) {
                                GeodesicData newLocationToPoi = Geodesic.WGS84.Inverse(
                                        fix.getLatitude(),
                                        fix.getLongitude(),
                                        poiLocation.getLatitude(),
                                        poiLocation.getLongitude(),
                                        GeodesicMask.DISTANCE | GeodesicMask.AZIMUTH);

                                // azi1 values are azimuths in degrees. The movement direction
                                // minus the direction to the target gives the target's angle
                                // relative to the walking direction, and it is stored on the fix
                                // for later reuse.
                                correctedBearing = (float) (prevLocationToNewLocation.azi1 -
                                        newLocationToPoi.azi1);
                                targetBearing = (float) newLocationToPoi.azi1;
                                previousBearing = (float) prevLocationToNewLocation.azi1;
                                lastLocation = fix;
                                fix.setBearing(correctedBearing);
                            }
                            bearingValue = (float) (correctedBearing - info.getRoll());
                        }
                    }
                    // The turn needed from the arrow's current rotation, wrapped into the range
                    // -180 to 180 so the arrow takes the shorter way. A needed 350 becomes -10, so
                    // the arrow turns 10 degrees back instead of 350 forward.
                    arrowRotation = 360 - bearingValue - bearing;
                    while(arrowRotation<=-180){
                        bearing = bearing - 360;
                        arrowRotation = arrowRotation + 360;
                    }
                    while(arrowRotation>=180){
                        bearing  = bearing + 360;
                        arrowRotation = arrowRotation - 360;
                    }

                    //normalize bearing to [0,360]
                    while(bearingValue>360){
                        bearingValue = bearingValue - 360;
                    }
                    while(bearingValue<0){
                        bearingValue = bearingValue + 360;
                    }
                    // Order read by onPostExecute: difference, arrow turn, new distance, bearing
                    // in 0..360.
                    return new Float[]{difference, arrowRotation, distance, bearingValue};
                }

                @Override
                protected void onPostExecute(Float[] results) {
                    super.onPostExecute(results);
                    lastDistance = results[2];
                    // The distance label changes only when the distance actually moved between
                    // fixes.
                    if(results[0]!=0){
                        Log.d("Distance", "difference = "+results[0]);
                        distanceText.setText(String.format(DragonEggsResources.distance + ": %.2fm", lastDistance));
                    }

                    // rotationBy applies the turn relative to the current rotation, which is why
                    // the turn was computed against the arrow's rotation.
                    if(results[1]!=0){
                        compassView.animate()
                                .rotationBy(results[1])
                                .setDuration(100);
                    }

                    //use this text view to debug logging information
                    StringBuilder sb = new StringBuilder();
                    sb.append("Accuracy: ").
                            append(String.format("%.2fm(" + fix.hasAccuracy() + ")\n", fix.getAccuracy())).
                            append("Distance: ").
                            append(String.format("%.2f\n", lastDistance)).
                            append("Location Direction: ").
                            append(String.format("%.2f\n", results[3])).
                            append("Speed: ").
                            append(String.format("%.2fm(" + fix.hasSpeed() + ")", fix.getSpeed()));

                    infoText.setText(sb.toString());
                    // In the movement branch roll is added back onto the normalized bearing, which
                    // cancels the roll subtracted there; the azimuth passed on is wrapped into 0..360.
                    updateOrientation((float) ((results[3] + (useOrientation ? 0 : info.getRoll()) + 360) % 360), info.getPitch(), info.getRoll(), lastDistance, fix.getAccuracy());
                }
            }.execute();
        }
    }
}
