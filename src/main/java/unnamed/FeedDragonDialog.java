/*
 * Runs a timed feeding session for one dragon passed in the arguments. onResume draws the dragon's
 * current state and starts a self-reposting 200 ms tick that adds stamina and hit points while the
 * image pulses. The session ends when stamina reaches a full day ahead, or when Stop is pressed.
 * finishFeeding then copies the result into the matching stored dragon, saves the store, notifies
 * the listener and dismisses. onPause halts the tick and the pulse, and a later onResume restarts
 * both from the dragon's current values.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synetro.dragoneggs.R;

public class FeedDragonDialog extends DialogFragment {
	/**
	 * Read from the arguments in onCreateView. Ticks change this object, and finishFeeding copies
	 * its values to the stored dragon with the same id.
	 */
	private Dragon dragon = null;
	private ImageView dragonImage;
	private TextView hitPointsText;
	private ProgressBar hitPointsBar, staminaBar;
	private FeedFinishedListener finishListener;
	/**
	 * A float accumulator, so per-tick gains smaller than one hit point still add up; the dragon
	 * receives its rounded value.
	 */
	private float displayedHitPoints;
	private Handler handler = new Handler();
	/**
	 * The running AnimatorSet, replaced every half cycle and kept so stopFeeding can cancel
	 * whichever one is live.
	 */
	private Animator pulse;

	public interface FeedFinishedListener {
		void onFeedFinished( boolean fed );
	}

	/**
	 * onCreateView reads the dragon back under the same key. If it is missing, onResume dismisses
	 * the dialog.
	 */
	public static FeedDragonDialog newInstance( Dragon dragon ){
		Bundle args = new Bundle();
		args.putSerializable( "dragon", dragon );
		FeedDragonDialog dialog = new FeedDragonDialog();
		dialog.setArguments( args );
		return dialog;
	}

	private void startFeeding(){
		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Each tick adds 120,000 ms while only 200 ms pass, so empty stamina reaches
					// one day ahead after roughly 86,400,000 / 120,000 = 720 ticks, about 144 s.
					dragon.setStaminaEndTime(dragon.getStaminaEndTime() + 120000);
					// The gain is a 1500th of the maximum per tick. For example, max 300 gives 0.2
					// per tick, one point every 5 ticks. Hit points stop updating once they would
					// exceed the maximum, but ticks continue until stamina is full.
					displayedHitPoints = displayedHitPoints + (dragon.getMaxHitPoints() / 1500f);
					if (displayedHitPoints <= dragon.getMaxHitPoints()){
						dragon.setHitPoints( Math.round(displayedHitPoints));
						hitPointsBar.setProgress( Math.round(100 * dragon.getHitPoints() / (float) dragon.getMaxHitPoints()) );
						hitPointsText.setText( String.format("%d / %d", dragon.getHitPoints(), dragon.getMaxHitPoints()) );
					}

					// The tick reposts itself while stamina ends less than a day from now.
					// Otherwise it finishes as completed, with fed = true.
					if( dragon.getStaminaEndTime() < (System.currentTimeMillis() + 86400000) ){
						staminaBar.setProgress(Math.round((dragon.getStaminaEndTime() - System.currentTimeMillis()) * 100f / 86400000f));
						handler.postDelayed(this, 200);
					}else{
						finishFeeding( true );
					}
				}
			}, 200);

		// Start pulsing
		animatePulse( 0.3f );
	}

	/**
	 * Alternates between scale 0.3 and 1.0 (1.3 - 0.3) every second by restarting itself on each
	 * end that is not a cancel.
	 */
	private void animatePulse( final float scale ){
		// Given one value, each animator runs from the view's current scale to the target.
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(dragonImage, "scaleX", scale);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(dragonImage, "scaleY", scale);
		scaleX.setDuration( 1000 );
		scaleY.setDuration( 1000 );

		AnimatorSet scaleDown = new AnimatorSet();
		scaleDown.play(scaleX).with( scaleY );

		scaleDown.addListener(new Animator.AnimatorListener() {
			// Kept per listener, because cancel() also leads to onAnimationEnd, and without this
			// flag a cancelled pulse would start the next one.
			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if( !cancelled )
					animatePulse( 1.3f - scale );
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		pulse = scaleDown;
		scaleDown.start();
	}

	/**
	 * hasFinished is true when stamina filled and false when Stop was pressed. The stored dragon
	 * with a matching id gets the hit points and the stamina end time, and the store is saved
	 * before the listener runs.
	 */
	private void finishFeeding( boolean hasFinished ){
		// Stopping first ensures no tick changes the dragon after its values are copied and saved.
		stopFeeding();

		// Update tokens and save
		for( Dragon token : TokenStore.getInstance().getTokens() )
			if( token.getId() == dragon.getId() ){
				token.setHitPoints( dragon.getHitPoints() );
				token.setStaminaEndTime( dragon.getStaminaEndTime() );
			}
		TokenStore.getInstance().saveTokens();

		if( finishListener != null )
			finishListener.onFeedFinished( hasFinished );

		dismiss();
	}

	private void stopFeeding(){
		// Removing the pending tick ends the feeding loop; cancelling ends the pulse.
		handler.removeCallbacksAndMessages( null );
		if( pulse != null )
			pulse.cancel();
	}

	public FeedDragonDialog setOnFeedListener( FeedFinishedListener listener ){
		finishListener = listener;
		return this;
	}

 	public FeedDragonDialog(){
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows the dialog without a title, using the transparent dialog theme.
		setStyle( STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog_Transparent );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load args
		if( getArguments() != null )
			dragon = (Dragon) getArguments().getSerializable( "dragon" );

		View rootView = inflater.inflate(R.layout.feed_dragon_dialog, container, false);

		dragonImage = (ImageView) rootView.findViewById(R.id.iv_dragon);
		hitPointsText = (TextView) rootView.findViewById(R.id.tv_hit_points);
		hitPointsBar = (ProgressBar) rootView.findViewById(R.id.pb_hit_points);
		staminaBar = (ProgressBar) rootView.findViewById(R.id.pb_stamina);
		// Stop ends the session early and reports fed = false to the listener.
		View stopButton = rootView.findViewById(R.id.btn_stop);

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFeeding( false );
			}
		});

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without this, the tick and pulse would keep running while the dialog is not in the
		// foreground.
		stopFeeding();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Without a dragon there is nothing to feed, so the dialog closes before any view is
		// touched.
		if( dragon == null ){
			dismiss();
			return;
		}

		// Show dragon image
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory( true )
				.imageScaleType( ImageScaleType.IN_SAMPLE_POWER_OF_2 ).resetViewBeforeLoading(true).considerExifParams(true)
				.showImageForEmptyUri( R.drawable.egg_found).showImageOnFail(R.drawable.egg_found).showImageOnLoading( R.drawable.progress_large ).build();
		ImageLoader.getInstance().displayImage(dragon.getIcon(), dragonImage, options);

		hitPointsBar.setProgress(Math.round( 100 * dragon.getHitPoints() / (float) dragon.getMaxHitPoints() ));
		hitPointsText.setText( String.format("%d / %d", dragon.getHitPoints(), dragon.getMaxHitPoints()) );
		staminaBar.setProgress(Math.round((dragon.getStaminaEndTime() - System.currentTimeMillis()) * 100f / 86400000f));

		// The accumulator restarts from the stored value, so a resumed session continues from the
		// hit points already gained.
		displayedHitPoints = dragon.getHitPoints();

		startFeeding();
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams attrs = window.getAttributes();
		// A dim amount of zero, together with FLAG_DIM_BEHIND, leaves the content behind the
		// dialog undarkened.
		attrs.dimAmount = 0.0f;
		attrs.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(attrs);
	}
}
