/*
 * Launches the app with the game server running and prints the view tree of the window after the
 * splash. It also prints any dialog still showing under one of the listed tags, so the output
 * shows what a first launch leaves on screen. The test asserts nothing.
 */
package unnamed;

import android.app.DialogFragment;
import android.app.Fragment;

import org.junit.Test;

/**
 * Starts the game as Android starts it, with the game server's stand-in running, lets the splash
 * pass and prints what the screen shows: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        startGameServer();
        startApp();
        StringBuilder screen = new StringBuilder("Screen after the splash:\n");
        describe(activity.getWindow().getDecorView(), screen, "  ");
        for (String tag : new String[]{"help", "hasCompass", "noCompass", "noLocation", "hungry", "leave"}) {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
            // A tag may have no fragment or a fragment with no live dialog; only dialogs that are
            // showing are described.
            if (dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null) {
                screen.append("Dialog on top:\n");
                describe(((DialogFragment) dialog).getDialog().getWindow().getDecorView(), screen, "  ");
            }
        }
        System.out.println(screen);
    }
}
