/*
 * Shows points of interest as grid cells. Each cell has an icon and a name picked from the point's
 * type and subtype, plus a geodesic distance to the last known device location. addItems and
 * setItems change the backing list in place and store the location used for distances. setLocation
 * only swaps that location and rebinds every cell. Clicks go to the optional listener together
 * with the point that was bound.
 */
package unnamed;

import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicMask;

/**
 * Adapter for recycler view with all POIs
 */

public class PoiAdapter extends RecyclerView.Adapter {

    /**
     * Changed in place by addItems and setItems, so the list passed to the constructor must be
     * modifiable.
     */
    protected List<Poi> items;

    private OnPoiClickListener listener;
    /**
     * Origin of the distance text; while it is null, no distance is written.
     */
    private Location currentLocation;

    public interface OnPoiClickListener {
        void onPoiClick(Poi poi);
    }

    public static class PoiViewHolder extends RecyclerView.ViewHolder {
        View rootView;

        ImageView categoryIcon;
        TextView quantityText;
        TextView nameText;
        TextView distanceText;

        public PoiViewHolder(View view) {
            super(view);

            this.rootView = view;
            this.categoryIcon = (ImageView) this.rootView.findViewById(R.id.category);
            this.quantityText = (TextView) this.rootView.findViewById(R.id.quantity);
            this.nameText = (TextView) this.rootView.findViewById(R.id.author_name);
            this.distanceText = (TextView) this.rootView.findViewById(R.id.quote);
        }
    }

    public PoiAdapter(List<Poi> items, OnPoiClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the view itself.
     */
    public PoiViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new PoiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.poi_location_layout,
                parent,
                false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLocation(Location location) {
        this.currentLocation = location;

        // A new location changes every distance, so every cell is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((PoiViewHolder) viewHolder, position);
    }

    private void bindDistance(Poi poi, PoiViewHolder viewHolder) {
        // Coordinates are kept as strings on Poi and parsed here; a non-numeric value throws
        // NumberFormatException.
        Location poiLocation = new Location("PoiLocation");

        poiLocation.setLatitude(Double.parseDouble(poi.getLatitude()));
        poiLocation.setLongitude(Double.parseDouble(poi.getLongitude()));

        if (currentLocation != null) {
            double distance;

            // Distance in metres on the WGS84 ellipsoid, from GeographicLib's inverse geodesic,
            // requesting only the distance. It is then rounded to two decimals: 123.4567 m gives
            // Math.round(12345.67) = 12346, and 12346 / 100 = 123.46, shown as the distance label
            // followed by ": 123.46m".
            distance = (float) Geodesic.WGS84.Inverse(currentLocation.getLatitude(),
                    currentLocation.getLongitude(), // current location
                    poiLocation.getLatitude(), // poi location
                    poiLocation.getLongitude(),
                    GeodesicMask.DISTANCE).s12;
            viewHolder.distanceText.setText(DragonEggsResources.distance.concat(": ").concat(
                                    String.valueOf(Math.round(distance * 100) / 100d)).concat("m"));
        }
    }

    public void bindViewHolder(PoiViewHolder viewHolder, int position) {
        // Type 2 with subtype 2 is the dragon egg, type 3 with subtypes 1 to 5 is a food place,
        // and type 4 is loot. Other combinations set neither icon nor name.
        final Poi poi = items.get(position);

        switch (poi.getType()) {
            case 2: {
                switch (poi.getSubtype()) {
                    case 2: {
                        viewHolder.categoryIcon.setImageResource(R.drawable.egg);
                        viewHolder.nameText.setText(DragonEggsResources.dragon_egg);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (poi.getSubtype()) {
                    case 1: {
                        viewHolder.categoryIcon.setImageResource(R.drawable.greens);
                        viewHolder.nameText.setText(DragonEggsResources.untouched_pasture);
                        break;
                    }
                    case 2: {
                        viewHolder.categoryIcon.setImageResource(R.drawable.fruits);
                        viewHolder.nameText.setText(DragonEggsResources.forgotten_garden);
                        break;
                    }
                    case 3: {
                        viewHolder.categoryIcon.setImageResource(R.drawable.fish);
                        viewHolder.nameText.setText(DragonEggsResources.fish_feast);
                        break;
                    }
                    case 4: {
                        viewHolder.categoryIcon.setImageResource(R.drawable.duck);
                        viewHolder.nameText.setText(DragonEggsResources.bird_colony);
                        break;
                    }
                    case 5: {
                        viewHolder.categoryIcon.setImageResource(R.drawable.sheep);
                        viewHolder.nameText.setText(DragonEggsResources.lost_flock);
                        break;
                    }
                }
                break;
            }
            case 4: {
                viewHolder.categoryIcon.setImageResource(R.drawable.treasure_chest);
                viewHolder.nameText.setText("Loot");
                break;
            }
        }
        bindDistance(poi, viewHolder);
        // The quantity field is always hidden in this list.
        viewHolder.quantityText.setVisibility(View.GONE);
        // Each bind attaches a fresh listener capturing this position's Poi, so a recycled view
        // reports the point it currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onPoiClick(poi);
                }
            }
        });
    }

    public void addItems(List<Poi> additionalItems, Location location) {
        // The old size is the index of the first new row: 5 existing items plus 3 new ones notify
        // an insert at positions 5 to 7.
        int additionPos = items.size();

        items.addAll(additionalItems);
        // Only the inserted range is rebound, so earlier rows keep the distances they were last
        // bound with.
        this.currentLocation = location;

        notifyItemRangeInserted(additionPos, additionalItems.size());
    }

    public void setItems(List<Poi> newItems, Location location) {
        // A null list counts as empty, so setItems(null, ...) clears the adapter, as
        // PoiListFragment does on pause and on an empty reply.
        items.clear();

        if (newItems != null) {
            items.addAll(newItems);
        }
        this.currentLocation = location;

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }
}
