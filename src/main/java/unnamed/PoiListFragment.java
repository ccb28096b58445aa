/*
 * Lists nearby points of interest, loaded from the server on the first accepted location fix after
 * each resume. While visible it is the activity's location listener. onLocation accepts at most
 * one fix every 5 seconds, loads on the first one, and afterwards only moves the distance origin
 * in the adapter. onPause unregisters, cancels the 30-second timeout, empties the list and forgets
 * the last location, so the next resume loads again. A first-run help dialog is offered on resume
 * once onDungeonShown has marked the fragment ready.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.android.FragmentActivity;

public class PoiListFragment extends BaseFragment implements LocationCallback, DungeonCallbacks {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private TextView loadingText;
    private ProgressBar progressBar;
    ResultCallback callback;
    /**
     * Screen density, read in onCreateView before getSpanCount uses it to turn pixels into dp.
     */
    private float density;
    /**
     * Null until the first accepted fix after a resume; it decides between loading and only
     * updating distances.
     */
    private Location lastLocation;
    private MediaPlayer searchSound;

    /**
     * Carries the 30-second empty-state timeout posted in onResume; removing its callbacks cancels
     * it.
     */
    Handler handler = new Handler();
    /**
     * Limits the help dialog to once per fragment instance.
     */
    private boolean helpShown = false;
    /**
     * Set by onDungeonShown; the help itself waits for a later onResume.
     */
    private boolean ready = false;

    /**
     * Two strategies for loadPois: append adds rows after the existing ones, replace swaps the
     * whole list.
     */
    ResultCallback appendResults = new ResultCallback() {
        @Override
        public void onResults(PoiAdapter adapter, List<Poi> items, Location location) {
            adapter.addItems(items, location);
        }
    };


    ResultCallback replaceResults = new ResultCallback() {
        @Override
        public void onResults(PoiAdapter adapter, List<Poi> items, Location location) {
            adapter.setItems(items, location);
        }
    };

    interface ResultCallback {
        void onResults(PoiAdapter adapter, List<Poi> items, Location location);
    }

    private void showHelp() {
        helpShown = true;

        // Help appears only on the first run: with no stored token it explains the list, otherwise
        // it points to feeding places for the first token's food.
        if (TokenStore.getInstance().getFirstRun()) {
            if (TokenStore.getInstance().getTokens().size() < 1) {
                InfoDialog.newConfirmInstance(DragonEggsResources.list_of_places, 0,
                        DragonEggsResources.places_compas_indicate,
                        DragonEggsResources.next,
                        DragonEggsResources.turn_off_help).setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                    @Override
                    public void onPrimaryAction() {
                        // not implemented
                    }

                    @Override
                    public void onSecondaryAction() {
                        ((DragonEggsFragmentActivity) getActivity()).showTipsDisabled();
                    }
                }).show(getFragmentManager(), "help");
            } else {
                // True when the first token's stamina ends within the next hour, including when it
                // has already ended and the difference is negative. For example, 30 minutes left
                // is 1,800,000 ms, which is below 3,600,000.
                if (TokenStore.getInstance().getTokens().get(0).getStaminaEndTime() - System.currentTimeMillis() < 60 * 60 * 1000) {
                    int iconResource = 0;
                    String typeName = "";

                    // Food types 1 to 5 pick a name and icon; any other type keeps the empty name
                    // and icon 0, which the dialog treats as no image.
                    switch (TokenStore.getInstance().getTokens().get(0).getFoodType()) {
                        case 1: {
                            typeName = DragonEggsResources.herbs_greens;
                            iconResource = R.drawable.greens;
                            break;
                        }
                        case 2: {
                            typeName = DragonEggsResources.fruits_vegetables;
                            iconResource = R.drawable.fruits;
                            break;
                        }
                        case 3: {
                            typeName = DragonEggsResources.fish;
                            iconResource = R.drawable.fish;
                            break;
                        }
                        case 4: {
                            typeName = DragonEggsResources.birds;
                            iconResource = R.drawable.duck;
                            break;
                        }
                        case 5: {
                            typeName = DragonEggsResources.meat;
                            iconResource = R.drawable.sheep;
                            break;
                        }
                    }
                    InfoDialog.newConfirmInstance(DragonEggsResources.go_search_again,
                            iconResource,
                            DragonEggsResources.feeding_places + " " + typeName,
                            DragonEggsResources.next,
                            DragonEggsResources.turn_off_help).setHelpListener(new BaseHelpDialog.HelpDialogListener() {
                        @Override
                        public void onPrimaryAction() {
                            // not implemented
                        }

                        @Override
                        public void onSecondaryAction() {
                            ((DragonEggsFragmentActivity) getActivity()).showTipsDisabled();
                        }
                    }).show(getFragmentManager(), "help");
                }
            }
        }
    }

    private int getSpanCount() {
        // Columns = floor(width in dp / 300), at least 1. A 1080 px screen at density 3.0 is 360
        // dp, giving 1 column; 2560 px at density 2.0 is 1280 dp, giving 4.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int spans = (int) Math.floor(size.x / density / 300.0f);

        return spans < 1 ? 1 : spans;
    }

    private void playSearchSound() {
        searchSound = MediaPlayer.create(getActivity(), R.raw.search);

        searchSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                searchSound.release();
            }
        });
        // The sound keeps looping until onPause releases it.
        searchSound.setLooping(true);
        searchSound.start();
    }

    public void loadPois(final Location location, final ResultCallback resultCallback) {
        // Shows the loading state until the reply or error arrives. The request sends the position
        // as strings and the number of stored tokens as units.
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
        this.callback = resultCallback;

        ServerApi.ServerRequest request = ServerApi.request("FindGoPosition");

        request.addParam("latitude", "" + location.getLatitude());
        request.addParam("longitude", "" + location.getLongitude());
        request.addParam("units", TokenStore.getInstance().getTokens().size());

        request.execute(new ServerApi.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Gson needs an anonymous TypeToken subclass to keep the generic List<Poi> type at
                // runtime.
                Type serverListType = new TypeToken<List<Poi>>() {
                }.getType();
                Gson gson = new Gson();
                List<Poi> pois = gson.fromJson(response, serverListType);

                // A null or empty reply still goes through the callback, with a null list and a
                // placeholder Location, so replaceResults clears the list before the empty text
                // appears.
                if (pois != null && pois.size() > 0) {
                    resultCallback.onResults((PoiAdapter) recyclerView.getAdapter(), pois, location);
                    emptyText.setVisibility(View.GONE);
                } else {
                    resultCallback.onResults((PoiAdapter) recyclerView.getAdapter(), null, new Location("empty"));
                    emptyText.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the current rows stay in place and only the empty text is shown.
                emptyText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }
        });
    }

    private long lastUpdate = 0;

    @Override
    public void onLocation(Location location, OrientationData orientation, boolean useOrientation) {
        // A null fix is ignored, and so is any fix within 5 seconds of the last accepted one: a
        // fix 3 s after it is dropped, one at 6 s is handled.
        if (location != null && System.currentTimeMillis() - lastUpdate > 5 * 1000) {
            // An accepted fix cancels the 30-second timeout from onResume, since a location has
            // now arrived.
            handler.removeCallbacksAndMessages(null);

            // Only the first fix after a resume asks the server; later fixes just move the
            // distance origin.
            if (lastLocation == null) {
                loadPois(location, replaceResults);
            } else {
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    ((PoiAdapter) recyclerView.getAdapter()).setLocation(location);
                }
            }
            lastLocation = location;
            lastUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void onDungeonShown() {
        ready = true;

        playSearchSound();
    }

    @Override
    public boolean canHandleBack() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.poi_list_layout, container, false);

        density = getActivity().getResources().getDisplayMetrics().density;
        setTitle("");
        recyclerView = (RecyclerView) rootView.findViewById(R.id.im_recycler);
        emptyText = (TextView) rootView.findViewById(R.id.empty_textview);
        emptyText.setText(DragonEggsResources.geo_position_not_found);
        loadingText = (TextView) rootView.findViewById(R.id.loading_textview);
        loadingText.setText(DragonEggsResources.searching_geo_position);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        int spans = getSpanCount();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spans, GridLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(gridLayoutManager);
        // The adapter starts with an empty modifiable list that the result strategies fill. A
        // click shows the splash and replaces this fragment with a HunterFragment for that point.
        recyclerView.setAdapter(new PoiAdapter(new ArrayList<Poi>(), new PoiAdapter.OnPoiClickListener() {
            @Override
            public void onPoiClick(Poi poi) {
                ((FragmentActivity) getActivity()).showSplash(true);
                ((DragonEggsFragmentActivity) getActivity()).replaceFragment(HunterFragment.newInstance(poi));
            }
        }));

        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        ((DragonEggsFragmentActivity) getActivity()).setListener(this);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        ((DragonEggsFragmentActivity) getActivity()).setListener(null);
        handler.removeCallbacksAndMessages(null);
        // Empties the list through the replace strategy; with lastLocation cleared, the next
        // resume reloads from its first fix instead of showing old points.
        replaceResults.onResults(((PoiAdapter) recyclerView.getAdapter()), null, new Location("tmp"));
        lastLocation = null;

        if (searchSound != null) {
            // Stops the looping search sound when the fragment leaves the screen.
            searchSound.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((DragonEggsFragmentActivity) getActivity()).setListener(this);

        // If no accepted fix cancels this within 30 seconds, the loading views give way to the
        // empty text.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }
        }, 30 * 1000);

        // Help is offered at most once, and only after onDungeonShown has run.
        if (ready && !helpShown) {
            showHelp();
        }
    }
}
