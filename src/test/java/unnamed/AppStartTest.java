/*
 * Launches the activity fresh and checks the first start. It sees a splash with no screen, then
 * after two seconds the main menu, the stored messages, the popup alarm and a GPS listener. It
 * then checks the first-run help: cancelling it asks whether to turn help off and clears the
 * first-run flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.synetro.dragoneggs.DragonEggsFragmentActivity;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestSupport {

    @Test
    public void splashGivesWayToMenuWithHelpAlarmsAndLocation() {
        // Built by hand instead of through startApp so the splash can be seen before the looper
        // idles.
        controller = Robolectric.buildActivity(DragonEggsFragmentActivity.class).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_image).getVisibility());
        assertTrue(screen() == null);

        idle(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_image).getVisibility());
        assertTrue(screen() instanceof MenuFragment);
        // The menu has three entries: search, my dragons and help.
        assertEquals(3, ((RecyclerView) screen().getView()).getAdapter().getItemCount());
        assertEquals(DragonEggsResources.hungry_dragon, TokenStore.getInstance().getMessages()[1]);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertEquals("com.synetro.dragoneggs.FIRE_NEXT_POPUP",
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        BaseHelpDialog help = dialog("help");
        assertEquals(DragonEggsResources.what_a_find, text(help.getDialog().getWindow().getDecorView(), R.id.tv_title));
        // Cancelling help brings up the turnOffHelp dialog and leaves the first-run flag false.
        dialogView(help, R.id.btn_cancel).performClick();
        assertNotNull(dialog("turnOffHelp"));
        assertFalse(TokenStore.getInstance().getFirstRun());
    }
}
