/*
 * Covers the place list. A fix makes the list ask the game server for nearby places and show each
 * with icon, name and distance; later fixes update the distances. The server is started once for
 * the whole class. Another test checks that having no fix, or an impossible latitude, ends on the
 * not-found text. A third binds Poi objects straight through PoiAdapter to check each type and
 * subtype's icon and name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlaceSearchTest extends AppTestSupport {

    @BeforeClass
    public static void server() throws Exception {
        startGameServer();
    }

    private RecyclerView places() {
        return (RecyclerView) screen().getView().findViewById(R.id.im_recycler);
    }

    @Test
    public void fixListsServerPlacesWithDistancesThatFollowLaterFixes() throws Exception {
        startApp();
        openMenuItem(0);
        assertTrue(screen() instanceof PoiListFragment);
        fix(52.0, 13.4);
        // Places load asynchronously, so the test polls until rows appear and then expects six.
        waitFor(() -> places().getAdapter().getItemCount() > 0);
        assertEquals(6, places().getAdapter().getItemCount());
        idle(100);
        View egg = places().getChildAt(0);
        assertEquals(R.drawable.egg, shadowOf(((ImageView) egg.findViewById(R.id.category)).getDrawable()).getCreatedFromResId());
        assertEquals(DragonEggsResources.dragon_egg, text(egg, R.id.author_name));
        // The first row is the egg, 5.0 m away, and the second is a pasture.
        assertEquals(DragonEggsResources.distance + ": 5.0m", text(egg, R.id.quote));
        assertEquals(DragonEggsResources.untouched_pasture, text(places().getChildAt(1), R.id.author_name));
        assertEquals(View.GONE, screen().getView().findViewById(R.id.empty_textview).getVisibility());

        Thread.sleep(5100); // 5 s on the list's clock and on the location request's
        idle(5000);
        // The second fix is 0.001 degrees, about 111 m, north, so the egg's distance text must
        // change.
        fix(52.001, 13.4);
        idle(100);
        assertNotEquals(DragonEggsResources.distance + ": 5.0m", text(places().getChildAt(0), R.id.quote));

        places().getChildAt(0).performClick();
        idle(100);
        assertTrue(screen() instanceof HunterFragment);
        // Opening a place leads to the hunter and hides the splash image.
        assertEquals(View.GONE, activity.findViewById(R.id.splash_image).getVisibility());
    }

    @Test
    public void refusedRequestOrNoFixShowsNotFound() throws Exception {
        startApp();
        openMenuItem(0);
        View empty = screen().getView().findViewById(R.id.empty_textview);
        // Thirty idle seconds with no fix end the search with the not-found text and a hidden
        // progress bar.
        idle(30000);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, screen().getView().findViewById(R.id.progressbar).getVisibility());

        activity.onBackPressed();
        idle(100);
        openMenuItem(0);
        View progress = screen().getView().findViewById(R.id.progressbar);
        // Latitude 91 is outside the valid range; the search still ends, with an empty list and
        // the not-found text.
        fix(91.0, 13.4);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.empty_textview).getVisibility());
        assertEquals(0, places().getAdapter().getItemCount());
    }

    @Test
    public void placeTypesGetTheirIconsAndNames() {
        startApp();
        // Each pair is a type and a subtype, matched by index with icons and names: 2/2 is the
        // egg, 3/1 to 3/5 are food places, 4/0 is loot.
        int[][] kinds = {{2, 2}, {3, 1}, {3, 2}, {3, 3}, {3, 4}, {3, 5}, {4, 0}};
        int[] icons = {R.drawable.egg, R.drawable.greens, R.drawable.fruits, R.drawable.fish, R.drawable.duck,
                R.drawable.sheep, R.drawable.treasure_chest};
        String[] names = {DragonEggsResources.dragon_egg, DragonEggsResources.untouched_pasture,
                DragonEggsResources.forgotten_garden, DragonEggsResources.fish_feast, DragonEggsResources.bird_colony,
                DragonEggsResources.lost_flock, "Loot"};
        List<Poi> pois = new ArrayList<>();
        for (int[] kind : kinds)
            pois.add(new Gson().fromJson("{\"type\":" + kind[0] + ",\"subtype\":" + kind[1]
                    + ",\"latitude\":\"1\",\"longitude\":\"2\"}", Poi.class));
        PoiAdapter adapter = new PoiAdapter(pois, null);
        for (int i = 0; i < kinds.length; i++) {
            // Holders are made and bound without a RecyclerView; the FrameLayout only serves as
            // the parent for inflation.
            PoiAdapter.PoiViewHolder holder = adapter.inflateViewHolder(new FrameLayout(activity), 0);
            adapter.bindViewHolder(holder, i);
            assertEquals(icons[i], shadowOf(holder.categoryIcon.getDrawable()).getCreatedFromResId());
            assertEquals(names[i], holder.nameText.getText().toString());
        }
    }
}
