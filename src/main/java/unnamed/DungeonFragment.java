/*
 * Shows the player's stored dragons as a grid and plays cave sounds while the dungeon is visible.
 * onCreateView sizes the grid from the screen width, then fills it from the token store or shows
 * an empty message. onDungeonShown starts looping cave music and, when dragons exist, a chain of
 * sighs in which each sigh posts the next on the shared handler. onPause clears that handler and
 * releases both players. A help dialog is offered once, on the first resume after onDungeonShown
 * has run.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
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
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;
import java.util.Random;

public class DungeonFragment extends BaseFragment implements DungeonCallbacks{
	/**
	 * Set in onCreateView before spanCount is called, which needs it to turn pixels into dp.
	 */
	private float density;
	private MediaPlayer sighPlayer;
	private MediaPlayer caveMusicPlayer;
	/**
	 * Becomes true on the first showHelp call even when help is turned off, so help is attempted
	 * only once per fragment.
	 */
	private boolean helpShown = false;
	/**
	 * Set by onDungeonShown; until then onResume never offers help.
	 */
	private boolean resumed = false;
	private Handler handler = new Handler();
	/**
	 * The first sigh comes 5 s after scheduling; after that each call picks the delay used by the
	 * next one.
	 */
	private long nextSighDelayMs = 5000;

	public DungeonFragment() {
		super();
	}

	private void showHelp(){
		helpShown = true;
		if( TokenStore.getInstance().getEnabled() ){
			InfoDialog.newConfirmInstance(
					DragonEggsResources.your_dungeon, R.drawable.ic_action_cave, DragonEggsResources.dragons_in_dungeon,
					DragonEggsResources.next, DragonEggsResources.turn_off_help)
					.setHelpListener(new BaseHelpDialog.HelpDialogListener() {
						@Override
						public void onPrimaryAction() {

						}

						@Override
						public void onSecondaryAction() {
							((DragonEggsFragmentActivity) getActivity()).showTipsDisabled();
						}
					})
					.show( getFragmentManager(), "help" );
		}
	}

	// One column per 160dp of screen width, at least one
	private int spanCount(){
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// For example, 1080 px at density 3 is 360 dp, and 360/160 = 2.25 floors to 2 columns.
		int numColumns = (int) Math.floor(((float) size.x / density) / 160);
		return numColumns <  1 ? 1 : numColumns;
	}

	/**
	 * Picks one of two sighs with equal chance and posts it after the delay chosen by the previous
	 * call. The posted runnable plays the sound, releases the player when it completes, and calls
	 * this method again. The chain only stops when stopSounds clears the handler.
	 */
	private void scheduleSigh(){
		Random random = new Random( System.currentTimeMillis() );
		final int sound = random.nextDouble() >= 0.5 ? R.raw.sigh_0 : R.raw.sigh_1;

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sighPlayer = MediaPlayer.create(getActivity(), sound);
				sighPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				sighPlayer.start();
				scheduleSigh();
			}
		}, nextSighDelayMs );

		// Next sigh 5 - 40 secs from now
		nextSighDelayMs = (long) (5000.0 + 35000.0 * Math.random());
	}

	private void stopSounds(){
		// A null token removes every pending runnable, which ends the sigh chain.
		handler.removeCallbacksAndMessages(null);

		if( sighPlayer != null )
			sighPlayer.release();

		if( caveMusicPlayer != null )
			caveMusicPlayer.release();
	}

	private void playCaveMusic(){
		caveMusicPlayer = MediaPlayer.create( getActivity(), R.raw.cave );
		caveMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				caveMusicPlayer.release();
			}
		});
		caveMusicPlayer.setLooping( true );
		caveMusicPlayer.start();
	}

	@Override
	public void onDungeonShown() {
		resumed = true;
		playCaveMusic();
		if( TokenStore.getInstance().getTokens().size() > 0 )
			scheduleSigh();
	}

	@Override
	public boolean canHandleBack(){
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dragons_list_layout, container, false);

		density = getActivity().getResources().getDisplayMetrics().density;
		setTitle( "" );

		RecyclerView recyclerView = (RecyclerView) rootView.findViewById( R.id.im_recycler );
		((TextView) rootView.findViewById(R.id.empty_textview)).setText( DragonEggsResources.do_not_have_dragons );

		int spanCount = spanCount();
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false));
		// The adapter gets its own new list, and setDragons copies the stored tokens into it. A
		// tap opens the detail dialog for that dragon.
		recyclerView.setAdapter( new DragonAdapter(new ArrayList<Dragon>(), R.layout.zoo_dragon_card, new DragonAdapter.DragonClickListener() {
			@Override
			public void onDragonSelected(Dragon dragon) {
				DragonDetailDialog.newInstance(dragon).show( getFragmentManager(), "details" );
			}
		}));

		// The empty message is hidden only when the token store holds at least one dragon.
		if( TokenStore.getInstance().getTokens().size() > 0 ){
			rootView.findViewById(R.id.empty_textview).setVisibility(View.GONE);
			((DragonAdapter) recyclerView.getAdapter()).setDragons( TokenStore.getInstance().getTokens() );
		}
		else
			rootView.findViewById(R.id.empty_textview).setVisibility(View.VISIBLE);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sounds stop here, and onResume does not restart them; only a new onDungeonShown call
		// does.
		stopSounds();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Help is offered only after onDungeonShown has run and only if it has not been tried yet.
		if( resumed && !helpShown )
			showHelp();
	}
}
