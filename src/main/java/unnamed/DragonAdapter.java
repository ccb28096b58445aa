/*
 * Shows one card per dragon in a RecyclerView and fills whichever views the inflated card layout
 * actually contains. onCreateViewHolder goes through createHolder, which inflates the given layout
 * or a default card, and the holder looks up its child views once. onBindViewHolder goes through
 * bindHolder, which skips every view the layout lacks. The list passed to the constructor is kept
 * by reference and is changed in place by setDragons and by long-press removal. A tap hands the
 * card's dragon to the listener, and a long press deletes the dragon from the token store and from
 * the list.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.List;

public class DragonAdapter extends RecyclerView.Adapter<DragonAdapter.DragonViewHolder> {
	/**
	 * Zero means no layout was given, so createHolder falls back to the default dragon card.
	 */
	private int layoutResId = 0;
	/**
	 * Receives the dragon that was bound to the tapped card at bind time.
	 */
	public interface DragonClickListener{
		void onDragonSelected(Dragon dragon);
	}

	/**
	 * This is the same list object the constructor received, so the caller sees every removal and
	 * refill made here.
	 */
	protected List<Dragon> dragons;
	private DragonClickListener listener;

	/**
	 * Pass 0 as resourceId to get the default card. The listener may be null, in which case taps
	 * do nothing.
	 */
	public DragonAdapter(List<Dragon> dragons, int resourceId, DragonClickListener listener) {
		super();
		this.dragons = dragons;
		this.listener = listener;
		this.layoutResId = resourceId;
	}

	@Override
	public int getItemCount() {
		return dragons.size();
	}

	@Override
	public long getItemId(int position){
		// Every position reports id 0, so ids cannot tell items apart.
		return 0;
	}
 
	/**
	 * viewType is ignored, so every holder uses the same layout.
	 */
	public DragonViewHolder createHolder(ViewGroup parent, int viewType){
		if( layoutResId == 0 ){
			return new DragonViewHolder(
					LayoutInflater.from(parent.getContext()).inflate( R.layout.zoo_dragon_card,
						parent, false));
		}else{
			return new DragonViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(layoutResId,
						parent, false));
		}
	}

	@Override
	public void onBindViewHolder(DragonViewHolder holder, int position) {
		bindHolder(holder, position);
	}

	/**
	 * Each section checks its view for null first, so layouts that omit some views still bind. The
	 * hit points bar is a rounded percentage of the maximum: for example, 30 of 120 gives
	 * 100*30/120f = 25. The stamina bar works the same way against one day, 86,400,000 ms, of
	 * remaining time.
	 */
	public void bindHolder( DragonViewHolder holder, int position ){
		final Dragon dragon = dragons.get(position);

		// Setup dragon image
		if( holder.dragonImage != null ){
			// Caches on disk and in memory and downsamples by powers of two. It shows egg_found
			// for an empty or failed URI and a progress drawable while loading.
			// resetViewBeforeLoading clears the previous image from a recycled view.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk( true ).cacheInMemory(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2 ).resetViewBeforeLoading(true).considerExifParams(true)
					.showImageForEmptyUri(R.drawable.egg_found).showImageOnFail(R.drawable.egg_found).showImageOnLoading( R.drawable.progress_large ).build();
			// Cancels any load still pending on this recycled ImageView, so an icon requested for
			// an earlier dragon cannot land after this one.
			ImageLoader.getInstance().cancelDisplayTask( holder.dragonImage );
			ImageLoader.getInstance().displayImage( dragon.getIcon(), holder.dragonImage, options );
		}

		// Setup hit points bar
		if( holder.hitPointsBar != null )
			holder.hitPointsBar.setProgress(Math.round( 100 * dragon.getHitPoints() / (float) dragon.getMaxHitPoints() ) );

		// Setup hit points text
		if( holder.hitPointsText != null )
			holder.hitPointsText.setText(String.format( "%d / %d", dragon.getHitPoints(), dragon.getMaxHitPoints() ));
		
		// Setup stamina bar
		if( holder.staminaBar != null )
			holder.staminaBar.setProgress(Math.round( ( dragon.getStaminaEndTime() - System.currentTimeMillis() ) * 100f / 86400000f ));

		// Setup stamina text
		int staminaHoursLeft = Math.round((dragon.getStaminaEndTime() - System.currentTimeMillis()) / 3600000);
		// The long division by 3,600,000 truncates before Math.round sees the value, so 5,400,000
		// ms (1.5 h) gives 1 hour. Anything under a full hour, or an end time already past, gives
		// 0 or less and selects the about_to_leave text. The text is computed even when the holder
		// has no staminaText.
		String stamina = staminaHoursLeft <= 0 ? DragonEggsResources.about_to_leave :
			String.format("%s: %d %s", DragonEggsResources.stamina, staminaHoursLeft, DragonEggsResources.hour) ;
		if( holder.staminaText != null )
			holder.staminaText.setText(stamina);

		// Setup dragon name
		if( holder.nameText != null )
			holder.nameText.setText(dragon.getName());

		// Setup slots
		if( holder.attackSlot1 != null &&
			holder.attackSlot2 != null &&
			holder.attackSlot3 != null &&
			holder.defenceSlot1 != null &&
			holder.defenceSlot2 != null &&
			holder.defenceSlot3 != null ){

			// Hide all
			holder.attackSlot1.setVisibility( View.INVISIBLE );
			// All six slots are reset first because the holder may be recycled. The filling below
			// treats INVISIBLE as "free", so without this reset an earlier dragon's icons would
			// remain and those slots would count as taken.
			holder.attackSlot2.setVisibility( View.INVISIBLE );
			holder.attackSlot3.setVisibility( View.INVISIBLE );
			holder.defenceSlot1.setVisibility( View.INVISIBLE );
			holder.defenceSlot2.setVisibility( View.INVISIBLE );
			holder.defenceSlot3.setVisibility( View.INVISIBLE );

			// Set visible for all active elements
			if( dragon.getEarthAttack() > 0 ){
				// Each element with a positive attack value takes the first free slot, in the
				// order 1, 2, 3. Elements are tried from element_1 to element_6, and once three
				// are placed any later ones are dropped. For example, positive water, fire, acid
				// and radiation give element_2, element_4 and element_5, and radiation is not
				// shown.
				if( holder.attackSlot1.getVisibility() == View.INVISIBLE ){
					holder.attackSlot1.setImageResource( R.drawable.element_1 );
					holder.attackSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot2.getVisibility() == View.INVISIBLE ){
					holder.attackSlot2.setImageResource( R.drawable.element_1 );
					holder.attackSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot3.getVisibility() == View.INVISIBLE ){
					holder.attackSlot3.setImageResource( R.drawable.element_1 );
					holder.attackSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getWaterAttack() > 0 ){
				if( holder.attackSlot1.getVisibility() == View.INVISIBLE ){
					holder.attackSlot1.setImageResource( R.drawable.element_2 );
					holder.attackSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot2.getVisibility() == View.INVISIBLE ){
					holder.attackSlot2.setImageResource( R.drawable.element_2 );
					holder.attackSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot3.getVisibility() == View.INVISIBLE ){
					holder.attackSlot3.setImageResource( R.drawable.element_2 );
					holder.attackSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getAirAttack() > 0 ){
				if( holder.attackSlot1.getVisibility() == View.INVISIBLE ){
					holder.attackSlot1.setImageResource( R.drawable.element_3 );
					holder.attackSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot2.getVisibility() == View.INVISIBLE ){
					holder.attackSlot2.setImageResource( R.drawable.element_3 );
					holder.attackSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot3.getVisibility() == View.INVISIBLE ){
					holder.attackSlot3.setImageResource( R.drawable.element_3 );
					holder.attackSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getFireAttack() > 0 ){
				if( holder.attackSlot1.getVisibility() == View.INVISIBLE ){
					holder.attackSlot1.setImageResource( R.drawable.element_4 );
					holder.attackSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot2.getVisibility() == View.INVISIBLE ){
					holder.attackSlot2.setImageResource( R.drawable.element_4 );
					holder.attackSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot3.getVisibility() == View.INVISIBLE ){
					holder.attackSlot3.setImageResource( R.drawable.element_4 );
					holder.attackSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getAcidAttack() > 0 ){
				if( holder.attackSlot1.getVisibility() == View.INVISIBLE ){
					holder.attackSlot1.setImageResource( R.drawable.element_5 );
					holder.attackSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot2.getVisibility() == View.INVISIBLE ){
					holder.attackSlot2.setImageResource( R.drawable.element_5 );
					holder.attackSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot3.getVisibility() == View.INVISIBLE ){
					holder.attackSlot3.setImageResource( R.drawable.element_5 );
					holder.attackSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getRadiationAttack() > 0 ){
				if( holder.attackSlot1.getVisibility() == View.INVISIBLE ){
					holder.attackSlot1.setImageResource( R.drawable.element_6 );
					holder.attackSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot2.getVisibility() == View.INVISIBLE ){
					holder.attackSlot2.setImageResource( R.drawable.element_6 );
					holder.attackSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.attackSlot3.getVisibility() == View.INVISIBLE ){
					holder.attackSlot3.setImageResource( R.drawable.element_6 );
					holder.attackSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getEarthProtection() > 0 ){
				// Defence slots fill from the protection values with the same first-free rule,
				// independently of the attack slots.
				if( holder.defenceSlot1.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot1.setImageResource( R.drawable.element_1 );
					holder.defenceSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot2.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot2.setImageResource( R.drawable.element_1 );
					holder.defenceSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot3.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot3.setImageResource( R.drawable.element_1 );
					holder.defenceSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getWaterProtection() > 0 ){
				if( holder.defenceSlot1.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot1.setImageResource( R.drawable.element_2 );
					holder.defenceSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot2.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot2.setImageResource( R.drawable.element_2 );
					holder.defenceSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot3.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot3.setImageResource( R.drawable.element_2 );
					holder.defenceSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getAirProtection() > 0 ){
				if( holder.defenceSlot1.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot1.setImageResource( R.drawable.element_3 );
					holder.defenceSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot2.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot2.setImageResource( R.drawable.element_3 );
					holder.defenceSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot3.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot3.setImageResource( R.drawable.element_3 );
					holder.defenceSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getFireProtection() > 0 ){
				if( holder.defenceSlot1.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot1.setImageResource( R.drawable.element_4 );
					holder.defenceSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot2.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot2.setImageResource( R.drawable.element_4 );
					holder.defenceSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot3.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot3.setImageResource( R.drawable.element_4 );
					holder.defenceSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getAcidProtection() > 0 ){
				if( holder.defenceSlot1.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot1.setImageResource( R.drawable.element_5 );
					holder.defenceSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot2.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot2.setImageResource( R.drawable.element_5 );
					holder.defenceSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot3.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot3.setImageResource( R.drawable.element_5 );
					holder.defenceSlot3.setVisibility( View.VISIBLE );
				}
			}

			if( dragon.getRadiationProtection() > 0 ){
				if( holder.defenceSlot1.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot1.setImageResource( R.drawable.element_6 );
					holder.defenceSlot1.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot2.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot2.setImageResource( R.drawable.element_6 );
					holder.defenceSlot2.setVisibility( View.VISIBLE );
				}
				else if( holder.defenceSlot3.getVisibility() == View.INVISIBLE ){
					holder.defenceSlot3.setImageResource( R.drawable.element_6 );
					holder.defenceSlot3.setVisibility( View.VISIBLE );
				}
			}
		}

		// A new listener is set on every bind so that a recycled card reports the dragon now bound
		// to it, not the one it showed before.
		holder.itemView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if( listener != null ){
					listener.onDragonSelected( dragon );
				}
			}
		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Removes the dragon from the token store, then from this list through
				// List.remove(Object), which matches by equals. It then redraws every card.
				// Returning true marks the long press as handled.
				TokenStore.getInstance().removeToken( dragon );
				dragons.remove(dragon);
				notifyDataSetChanged();
				return true;
			}
		});
	}

	/**
	 * Empties and refills the held list instead of replacing it, so any other holder of that list
	 * object sees the new contents. It then redraws every card.
	 */
	public void setDragons( List<Dragon> dragons ){
		this.dragons.clear();
		this.dragons.addAll( dragons );
		notifyDataSetChanged();
	}

	@Override
	public DragonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Looks up child views once per card. findViewById returns null for an id the layout lacks,
	 * which is why bindHolder checks each field.
	 */
	public static class DragonViewHolder extends RecyclerView.ViewHolder{
		View cardView;
		ProgressBar hitPointsBar;
		TextView hitPointsText;
		ProgressBar staminaBar;
		TextView staminaText;
		ImageView dragonImage;
		TextView nameText;
		ImageView attackSlot1, attackSlot2, attackSlot3;
		ImageView defenceSlot1, defenceSlot2, defenceSlot3;

		public DragonViewHolder(View itemView) {
			super(itemView);
			// Holds the same view as itemView, and is used only for the lookups below.
			this.cardView = itemView;
			hitPointsBar = (ProgressBar) this.cardView.findViewById( R.id.pb_hit_points );
			hitPointsText = (TextView) this.cardView.findViewById( R.id.tv_hit_points);
			dragonImage = (ImageView) this.cardView.findViewById( R.id.iv_dragon );
			staminaBar = (ProgressBar) this.cardView.findViewById( R.id.pb_stamina );
			staminaText = (TextView) this.cardView.findViewById( R.id.tv_stamina);
			nameText = (TextView) this.cardView.findViewById( R.id.tv_name );

			attackSlot1 = (ImageView) this.cardView.findViewById( R.id.iv_attack_slot_1);
			attackSlot2 = (ImageView) this.cardView.findViewById( R.id.iv_attack_slot_2);
			attackSlot3 = (ImageView) this.cardView.findViewById( R.id.iv_attack_slot_3);

			defenceSlot1 = (ImageView) this.cardView.findViewById( R.id.iv_defence_slot_1);
			defenceSlot2 = (ImageView) this.cardView.findViewById( R.id.iv_defence_slot_2);
			defenceSlot3 = (ImageView) this.cardView.findViewById( R.id.iv_defence_slot_3);
		}
	}
}
