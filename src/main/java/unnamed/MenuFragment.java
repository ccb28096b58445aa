/*
 * Supplies a three-entry main menu (search for artifacts, my dragons, help) to MenuBaseFragment
 * and routes taps by comparing the tapped label with the same resource strings. The first two
 * entries ask DragonEggsFragmentActivity to show another fragment. Help sets first-run mode in
 * TokenStore and opens a help dialog. Looping menu music is created in onMenuShown and released in
 * onPause.
 */
package unnamed;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends MenuBaseFragment {

	@Override
	protected List<String> buildMenuItems() {
		// The order here is the display order; onItemClick finds the entry by position in getItems
		// and then matches its text.
		List<String> strings = new ArrayList<String>();
		strings.add(DragonEggsResources.search_for_artifacts);
		strings.add(DragonEggsResources.my_dragons);
		strings.add(DragonEggsResources.help);
		return strings;
	}

	@Override
	public boolean onItemClick(View view, int position) {

		String selectedItem = getItems().get(position);
		if (selectedItem.equals(DragonEggsResources.search_for_artifacts)) {
			((DragonEggsFragmentActivity) getActivity())
					.showFragment(new PoiListFragment());
		} else if (selectedItem.equals(DragonEggsResources.my_dragons)) {
			((DragonEggsFragmentActivity) getActivity())
					.showFragment(new DungeonFragment());
		} else if (selectedItem.equals(DragonEggsResources.help)) {
			// Sets first-run mode before showing the dialog; its secondary button calls the
			// activity's showTipsDisabled, and its primary button does nothing further.
			TokenStore.getInstance().setFirstRun(true);
			InfoDialog
					.newConfirmInstance(DragonEggsResources.what_a_find, R.drawable.compass,
							DragonEggsResources.old_rusty_compass,
							DragonEggsResources.next, DragonEggsResources.turn_off_help)
					.setHelpListener(new BaseHelpDialog.HelpDialogListener() {

						@Override
						public void onSecondaryAction() {
							((DragonEggsFragmentActivity) getActivity())
									.showTipsDisabled();
						}

						@Override
						public void onPrimaryAction() {
						}
					})
					.show(getFragmentManager(), "help");
		} else
			super.onItemClick(view, position);

		// Returns false for every entry, including those handled here.
		return false;
	}

	private MediaPlayer musicPlayer;

	@Override
	public void onMenuShown() {
		super.onMenuShown();
		startMusic();
	}

	private void startMusic() {
		// A new player is made on each call and set to loop, so it keeps playing until onPause
		// releases it.
		musicPlayer = MediaPlayer.create(getActivity(),
				R.raw.menu);
		musicPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						musicPlayer.release();
					}
				});
		musicPlayer.setLooping(true);
		musicPlayer.start();
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return createMenuAdapter();
	}

	/**
	 * Kept apart from createAdapter so a subclass can supply its own MenuAdapter.
	 */
	protected MenuAdapter createMenuAdapter() {
		return new MenuAdapter(getItems());
	}

	class MenuAdapter extends MenuBaseAdapter {
		public MenuAdapter(List<String> items) {
			super(items);
		}

		@Override
		protected void bindItem(String item, ImageView imageView,
				TextView textView, TextView info) {

			// Only the icon is shown: the text and info views are hidden, and the icon is picked
			// by matching the label.
			textView.setVisibility(View.GONE);
			info.setVisibility(View.GONE);
			if (item.equals(DragonEggsResources.search_for_artifacts))
				imageView.setImageResource(R.drawable.compass);
			if (item.equals(DragonEggsResources.my_dragons))
				imageView
						.setImageResource(R.drawable.ic_action_cave);
			if (item.equals(DragonEggsResources.help))
				imageView.setImageResource(R.drawable.help);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (musicPlayer != null)
			musicPlayer.release();
	}
}
