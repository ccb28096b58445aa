/*
 * Walks the main menu once its first help and turn-off-help dialogs are closed. The menu's looping
 * music plays, item 2 shows help, item 0 opens the place list and item 1 the dungeon. open taps a
 * menu row and idles; back presses back and checks the menu is showing again.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.media.MediaPlayer;

import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import org.junit.Test;

public class MenuTest extends AppTestSupport {

    private void open(int position) {
        item(screen().getView(), position).performClick();
        idle(0);
    }

    private void back() {
        activity.onBackPressed();
        idle(0);
        assertTrue(screen() instanceof MenuFragment);
    }

    @Test
    public void itemsOpenPlacesDungeonAndHelpWhileMusicPlays() throws Exception {
        startApp();
        dialogView(dialog("help"), R.id.btn_cancel).performClick();
        ((BaseHelpDialog) dialog("turnOffHelp")).dismiss();
        // musicPlayer is read by reflection; leaving the menu takes it to END, and the returning
        // menu plays a player fetched again from the field.
        MediaPlayer music = (MediaPlayer) field(screen(), "musicPlayer");
        assertEquals(STARTED, shadowOf(music).getState());
        assertTrue(music.isLooping());

        open(2);
        BaseHelpDialog help = dialog("help");
        assertEquals(DragonEggsResources.what_a_find, text(help.getDialog().getWindow().getDecorView(), R.id.tv_title));
        // Showing help leaves first run set.
        assertTrue(TokenStore.getInstance().getFirstRun());
        help.dismiss();

        open(0);
        assertTrue(screen() instanceof PoiListFragment);
        assertEquals(END, shadowOf(music).getState());
        back();
        assertEquals(STARTED, shadowOf((MediaPlayer) field(screen(), "musicPlayer")).getState());
        open(1);
        assertTrue(screen() instanceof DungeonFragment);
        back();
    }
}
