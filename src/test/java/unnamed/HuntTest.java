/*
 * Exercises the hunter screen for one egg place. Fixes south of the egg drive the distance text,
 * the compass arrow and the picture. Tapping the picture either shows the too-far dialog or claims
 * a dragon from the game server. Back on the hunter asks for confirmation before returning to the
 * menu, and pausing the activity stops hunt sounds until resume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import net.sf.geographiclib.Geodesic;

import org.junit.Before;
import org.junit.Test;

public class HuntTest extends AppTestSupport {
    private Poi egg;

    @Before
    public void openHunterAtEgg() throws Exception {
        egg = openHunter(0);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    @Test
    public void distanceAndArrowFollowFixesAndPictureShowsInView() throws Exception {
        assertTrue(screen() instanceof HunterFragment);
        // At 40 metres only the arrow shows, and it has turned away from zero.
        southOf(egg, 40);
        assertEquals(View.VISIBLE, view(R.id.iv_compass).getVisibility());
        assertNotEquals(0f, view(R.id.iv_compass).getRotation());
        southOf(egg, 20);
        // Expected distance comes from GeographicLib on the WGS84 ellipsoid, taking 20 m south as
        // 20/111250 degrees of latitude, then formatted to two decimals as the screen shows it.
        double metres = Geodesic.WGS84.Inverse(Double.parseDouble(egg.getLatitude()) - 20.0 / 111250,
                Double.parseDouble(egg.getLongitude()), Double.parseDouble(egg.getLatitude()),
                Double.parseDouble(egg.getLongitude())).s12;
        assertEquals(String.format(DragonEggsResources.distance + ": %.2fm", metres), text(screen().getView(), R.id.distance));
        // At 20 m the picture replaces the arrow, yet the tap still gets the too-far dialog, so a
        // claim needs a closer fix.
        assertEquals(View.VISIBLE, view(R.id.iv_poi).getVisibility());
        assertEquals(View.GONE, view(R.id.iv_compass).getVisibility());

        view(R.id.iv_poi).performClick();
        TooFarDialog tooFar = dialog("tooFar");
        assertEquals(DragonEggsResources.too_far, text(tooFar.getDialog().getWindow().getDecorView(), R.id.tv_message));
        dialogView(tooFar, R.id.btn_try_again).performClick();
        idle(100);
        // The picture must take taps again once the too-far dialog is closed.
        assertTrue(view(R.id.iv_poi).isClickable());

        activity.onBackPressed();
        BaseHelpDialog giveUp = dialog("confirmation");
        dialogView(giveUp, R.id.btn_ok).performClick();
        idle(100);
        assertTrue(screen() instanceof MenuFragment);
    }

    @Test
    public void tapAtEggClaimsDragonAndMoreShowsItsDetails() throws Exception {
        southOf(egg, 20);
        southOf(egg, 5);
        view(R.id.iv_poi).performClick();
        // The claim goes over the network, so the test polls until a dragon arrives, then checks
        // that exactly one was stored, at full hit points.
        waitFor(() -> TokenStore.getInstance().getTokens().size() > 0);
        assertEquals(1, TokenStore.getInstance().getTokens().size());
        Dragon dragon = TokenStore.getInstance().getTokens().get(0);
        assertEquals(dragon.getMaxHitPoints(), dragon.getHitPoints());
        idle(100);
        assertTrue(screen() instanceof MenuFragment);
        BaseHelpDialog found = dialog("found");
        assertEquals(DragonEggsResources.new_dragon_found, text(found.getDialog().getWindow().getDecorView(), R.id.tv_title));
        // Cancel on the found dialog leads to the details dialog.
        dialogView(found, R.id.btn_cancel).performClick();
        assertNotNull(dialog("details"));
    }

    @Test
    public void claimWithServerDownShowsSnackbarAndHunterStays() throws Exception {
        southOf(egg, 20);
        southOf(egg, 5);
        // The server is stopped just before the tap and started again at the end, so later tests
        // find it running.
        stopGameServer();
        view(R.id.iv_poi).performClick();
        waitFor(() -> view(R.id.progress_bar).getVisibility() == View.GONE);
        idle(100);
        assertTrue(screen() instanceof HunterFragment);
        assertEquals(0, TokenStore.getInstance().getTokens().size());
        // The snackbar text is searched through the whole window tree, not the fragment's views.
        assertTrue(shows((ViewGroup) activity.getWindow().getDecorView(), "Server error, try again"));
        assertTrue(view(R.id.iv_poi).isClickable());
        startGameServer();
    }

    @Test
    public void huntSoundsComeBackAfterPause() {
        // Pause must drop playing sounds to zero, and resume must bring at least one back.
        assertTrue(playing() > 0);
        controller.pause();
        assertEquals(0, playing());
        controller.resume();
        assertTrue(playing() > 0);
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; an empty group gives
     * false.
     */
    private static boolean shows(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())
                    || child instanceof ViewGroup && shows((ViewGroup) child, text))
                return true;
        }
        return false;
    }
}
