/*
 * Drives the feeding flow on the hunter screen at a fish place. Each test stores one dragon as
 * JSON in TokenStore, taps the place picture and picks the dragon from the picker dialog. It then
 * checks either the feeding dialog with the stored hit points and stamina end, or the refusal
 * dialog. Setup opens the hunter on place 3 and sends two fixes south of it, 20 and then 5 metres,
 * so the picture is in reach before any tap. Time moves through run, which steps the main looper
 * one task at a time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class FeedDragonTest extends AppTestSupport {
    /**
     * Stamina end one hour past the test's start, so the dragon begins with stamina left and fed
     * minutes can be measured from this mark.
     */
    private final long hourAhead = System.currentTimeMillis() + 3600000L;

    @Before
    public void standAtFishFeast() throws Exception {
        Poi fishFeast = openHunter(3);
        southOf(fishFeast, 20);
        southOf(fishFeast, 5);
    }

    /**
     * Gson builds the dragon from JSON, so food type and max hit points are set without setters;
     * every stored dragon starts at 40 of 100 hit points.
     */
    private static void store(int foodType, long staminaEndTime) {
        TokenStore.getInstance().addToken(new Gson().fromJson("{\"name\":\"Nessie\",\"foodType\":" + foodType
                + ",\"hitPoints\":40,\"maxHitPoints\":100,\"staminaEndTime\":" + staminaEndTime + "}", Dragon.class));
    }

    /**
     * Position is the row in the picker's recycler view; the tag "dragons" is read for the picker
     * here and for the feeding dialog after the pick.
     */
    private void pick(int position) {
        screen().getView().findViewById(R.id.iv_poi).performClick();
        idle(100);
        DragonPickerDialog picker = dialog("dragons");
        ((RecyclerView) dialogView(picker, R.id.rv_content)).getChildAt(position).performClick();
        run(100);
    }

    /**
     * Lets time pass one task at a time: the feeding dialog's pulse asks for frames without end, and
     * Robolectric's idling runs those frames (each moving the clock on) without end.
     */
    private static void run(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops at the deadline, or as soon as the looper has nothing scheduled (a zero next task
        // time), so a test never spins forever.
        while (SystemClock.uptimeMillis() < end && !looper.getNextScheduledTaskTime().isZero())
            looper.runOneTask();
    }

    @Test
    public void rightFoodFeedsUntilStopAndStoresHitPointsAndStamina() {
        store(3, hourAhead);
        pick(0);
        FeedDragonDialog feeding = dialog("dragons");
        // Two seconds of feeding take hit points from 40 to 41.
        run(2000);
        assertEquals(41, ((ProgressBar) dialogView(feeding, R.id.pb_hit_points)).getProgress());
        View dragon = dialogView(feeding, R.id.iv_dragon);
        // After stop, the scale is sampled once and must not change over the next 1.5 s, showing
        // that the pulse has ended.
        dialogView(feeding, R.id.btn_stop).performClick();
        run(100);
        float pulse = dragon.getScaleX();
        run(1500);
        assertEquals(pulse, dragon.getScaleX(), 0);
        Dragon stored = TokenStore.getInstance().getTokens().get(0);
        assertEquals(41, stored.getHitPoints());
        assertEquals(100, stored.getMaxHitPoints());
        // Stamina gained is counted in whole minutes past hourAhead and must be even and from 16
        // to 20; for example, 18 passes and 17 fails.
        long fedMinutes = (stored.getStaminaEndTime() - hourAhead) / 60000;
        assertTrue(fedMinutes >= 16 && fedMinutes <= 20 && fedMinutes % 2 == 0);
        assertTrue(screen().getView().findViewById(R.id.iv_poi).isClickable());
    }

    @Test
    public void feedingRunsUntilStaminaIsFullThenPraises() {
        // Stamina end 23 hours ahead plus 1 ms, under an hour short of the full day checked below,
        // so eight seconds of feeding fill it.
        store(3, hourAhead + 22 * 3600000L + 1);
        pick(0);
        run(8000);
        Dragon stored = TokenStore.getInstance().getTokens().get(0);
        assertTrue(stored.getStaminaEndTime() >= System.currentTimeMillis() + 86400000L);
        assertEquals(42, stored.getHitPoints());
        BaseHelpDialog praise = dialog("feed");
        assertEquals(DragonEggsResources.very_good_lord, text(praise.getDialog().getWindow().getDecorView(), R.id.tv_message));
    }

    @Test
    public void wrongFoodIsRefused() {
        // Food type 1 is refused here: the message names herbs and greens, and hit points stay at
        // 40.
        store(1, hourAhead);
        pick(0);
        BaseHelpDialog refusal = dialog("noFeed");
        assertEquals(DragonEggsResources.i_eat_only + " " + DragonEggsResources.herbs_greens,
                text(refusal.getDialog().getWindow().getDecorView(), R.id.tv_message));
        assertEquals(40, TokenStore.getInstance().getTokens().get(0).getHitPoints());
    }
}
