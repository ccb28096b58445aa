/*
 * dragon() builds a Dragon from JSON with a stamina end the given number of minutes from now, plus
 * any extra fields; DragonDetailTest uses it too. The screen tests go through the menu to the
 * dungeon. They check the help, the cave music, the cards, the details, release by long press and
 * the sigh sound. The adapter test binds cards directly to check bars, stamina text and element
 * slots.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class DungeonTest extends AppTestSupport {

    static Dragon dragon(String name, int hitPoints, int max, long minutesLeft, String more) {
        // more must start with a comma when it is not empty, since it is pasted after
        // staminaEndTime. A negative minutesLeft gives a time already past.
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"hitPoints\":" + hitPoints + ",\"maxHitPoints\":" + max
                + ",\"staminaEndTime\":" + (System.currentTimeMillis() + minutesLeft * 60000) + more + "}", Dragon.class);
    }

    private View openDungeon() {
        startApp();
        item(screen().getView(), 1).performClick();
        idle(0);
        return screen().getView();
    }

    private static int bar(View card, int id) {
        return ((ProgressBar) card.findViewById(id)).getProgress();
    }

    @Test
    public void storedDragonsShowAsCardsToOpenOrRelease() throws Exception {
        TokenStore.getInstance().addToken(dragon("Ash", 40, 100, 750, ""));
        TokenStore.getInstance().addToken(dragon("Bo", 5, 20, 750, ""));
        View dungeon = openDungeon();
        assertEquals(DragonEggsResources.your_dungeon, text(dialog("help").getDialog().getWindow().getDecorView(), R.id.tv_title));
        dialog("help").dismiss();
        MediaPlayer cave = (MediaPlayer) field(screen(), "caveMusicPlayer");
        assertEquals(STARTED, shadowOf(cave).getState());
        assertTrue(cave.isLooping());
        assertEquals(View.GONE, dungeon.findViewById(R.id.empty_textview).getVisibility());

        RecyclerView list = dungeon.findViewById(R.id.im_recycler);
        View card = item(list, 0);
        assertEquals("Ash", text(card, R.id.tv_name));
        assertEquals("40 / 100", text(card, R.id.tv_hit_points));
        assertEquals(40, bar(card, R.id.pb_hit_points));
        // 750 minutes left shows as 52 on the stamina bar and as 12 h in whole hours.
        assertEquals(52, bar(card, R.id.pb_stamina));
        assertEquals("Stamina: 12 h", text(card, R.id.tv_stamina));
        card.performClick();
        assertTrue(dialog("details") instanceof DragonDetailDialog);
        dialog("details").dismiss();

        // A long press releases the dragon, and both the store and the list drop to Bo alone.
        assertTrue(card.performLongClick());
        idle(0);
        assertEquals(1, TokenStore.getInstance().getTokens().size());
        assertEquals("Bo", text(item(list, 0), R.id.tv_name));
        assertEquals(1, list.getAdapter().getItemCount());
        // The sigh player has started within five seconds of the release.
        idle(5000);
        assertEquals(STARTED, shadowOf((MediaPlayer) field(screen(), "sighPlayer")).getState());
    }

    @Test
    public void emptyDungeonSaysSoWithoutSighs() throws Exception {
        View dungeon = openDungeon();
        assertEquals(View.VISIBLE, dungeon.findViewById(R.id.empty_textview).getVisibility());
        assertEquals(DragonEggsResources.do_not_have_dragons, text(dungeon, R.id.empty_textview));
        // Six seconds pass with no dragons, and no sigh player is ever made.
        idle(6000);
        assertNull(field(screen(), "sighPlayer"));
    }

    private static int[] slots(View card) {
        int[] ids = {R.id.iv_attack_slot_1, R.id.iv_attack_slot_2, R.id.iv_attack_slot_3,
                R.id.iv_defence_slot_1, R.id.iv_defence_slot_2, R.id.iv_defence_slot_3};
        int[] shown = new int[6];
        for (int i = 0; i < 6; i++) {
            ImageView slot = card.findViewById(ids[i]);
            // 0 stands for a hidden slot; otherwise the value is the resource the shown drawable
            // was made from.
            shown[i] = slot.getVisibility() == View.VISIBLE ? shadowOf(slot.getDrawable()).getCreatedFromResId() : 0;
        }
        return shown;
    }

    @Test
    public void cardBarsStaminaTextAndElementSlots() {
        // Bound directly through the adapter with no activity. A has four attacks and two
        // protections, B has no hit points and under an hour left, and C's time has already
        // passed.
        DragonAdapter adapter = new DragonAdapter(new ArrayList<>(Arrays.asList(
                dragon("A", 2, 3, 90, ",\"waterAttack\":1,\"fireAttack\":2,\"acidAttack\":3,\"radiationAttack\":4,"
                        + "\"earthProtection\":1,\"radiationProtection\":5"),
                dragon("B", 0, 50, 59, ""), dragon("C", 50, 50, -1, ""))), 0, null);
        DragonAdapter.DragonViewHolder holder = adapter.createHolder(new FrameLayout(app()), 0);
        View card = holder.itemView;
        adapter.bindHolder(holder, 0);
        // 2 of 3 hit points shows as 67, and 90 minutes left shows as 6 on the stamina bar and as
        // 1 h.
        assertEquals(67, bar(card, R.id.pb_hit_points));
        assertEquals(6, bar(card, R.id.pb_stamina));
        assertEquals("Stamina: 1 h", text(card, R.id.tv_stamina));
        // Slots show element_1 to element_6 in element order, Earth to Radiation. Four attacks are
        // set but only three slots show: water, fire and acid. The protections show earth and
        // radiation, and the third slot stays hidden.
        assertArrayEquals(new int[]{R.drawable.element_2, R.drawable.element_4, R.drawable.element_5,
                R.drawable.element_1, R.drawable.element_6, 0}, slots(card));

        for (int position : new int[]{1, 2}) {
            adapter.bindHolder(holder, position);
            // Both under an hour left and already expired read as about to leave, and no slot
            // shows.
            assertEquals(DragonEggsResources.about_to_leave, text(card, R.id.tv_stamina));
            assertArrayEquals(new int[6], slots(card));
        }
        // Checked after binding C, whose time has passed.
        assertEquals(0, bar(card, R.id.pb_stamina));
    }
}
