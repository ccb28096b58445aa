/*
 * Drives FeedTimeExpirationIntentReceiver both directly and through the alarm manager. A popup
 * alarm for a hungry dragon raises a "hungry" dialog. Its sounds follow the activity's pause and
 * resume, and its OK opens the dungeon. The popup broadcast carries the message for the most
 * urgent level, and expired dragons are removed, each with a "leave" popup. The boot,
 * manual-update, notification, popup and stop actions set up or clear the two alarms.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.gson.Gson;
import com.synetro.dragoneggs.DragonEggsResources;
import com.synetro.dragoneggs.FeedTimeExpirationIntentReceiver;
import com.synetro.dragoneggs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The feed alarms, the popups they bring and the dragons that leave. */
public class FeedAlarmsTest extends AppTestSupport {
    /**
     * The prefix of every action and broadcast name the receiver uses.
     */
    private static final String A = "com.synetro.dragoneggs.";
    private final FeedTimeExpirationIntentReceiver receiver = new FeedTimeExpirationIntentReceiver();

    static Dragon dragon(String name, long minutes) {
        // Lenient Gson JSON with the icon equal to the name, so a leave popup's imageUrl can be
        // matched to its dragon.
        return new Gson().fromJson("{name:'" + name + "',icon:'" + name + "',staminaEndTime:"
                + (System.currentTimeMillis() + minutes * 60000) + "}", Dragon.class);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static String action(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    private void receive(Context context, String action) {
        receiver.onReceive(context, new Intent(action));
        // onReceive is called by hand, and idling runs whatever it posted to the main looper.
        idle(0);
    }

    @Test
    public void popupAlarmShowsHungryDialogWhoseOkOpensDungeon() {
        startApp();
        TokenStore.getInstance().addToken(dragon("Ember", 90));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(A + "FIRE_NEXT_POPUP", action(alarm));
        // Firing through the shadow alarm manager sends the alarm's saved intent as the system
        // would.
        alarms().fireAlarm(alarm);
        idle(0);

        InfoDialog hungry = dialog("hungry");
        View root = hungry.getDialog().getWindow().getDecorView();
        assertEquals("Ember", text(root, R.id.tv_title));
        assertEquals(DragonEggsResources.hungry_dragon, text(root, R.id.tv_message));
        // Counts the growl and the music, whatever is playing. Pausing must stop them all, and
        // resuming must bring back the same number.
        long growlAndMusic = playing();
        controller.pause();
        assertEquals(0, playing());
        controller.resume();
        assertEquals(growlAndMusic, playing());
        dialogView(hungry, R.id.btn_ok).performClick();
        idle(0);
        assertTrue(screen() instanceof DungeonFragment);
    }

    @Test
    public void mostUrgentLevelGivesItsMessage() {
        TokenStore store = TokenStore.getInstance();
        // One message per level, from k0 for the least urgent to k3 for a dragon that leaves.
        store.saveMessages("k0", "k1", "k2", "k3");
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(A + "SHOW_EXPIRATION_POPUP"));

        store.addToken(dragon("far", 300));
        // 300 minutes is beyond every level, so no popup is broadcast.
        receive(app(), A + "FIRE_NEXT_POPUP");
        assertTrue(sent.isEmpty());
        // Each round adds a more urgent dragon, and from round 1 also one at 200 minutes, so the
        // popup must pick the most urgent. For example, round 2 holds d0 and two at 200, d1 at 90
        // and d2 at 30, and names d2 with k2.
        long[] minutes = {200, 90, 30, -1};
        for (int level = 0; level < 4; level++) {
            store.addToken(dragon("d" + level, minutes[level]));
            if (level > 0)
                store.addToken(dragon("later", 200));
            receive(app(), A + "FIRE_NEXT_POPUP");
            // sent.get(level) relies on exactly one broadcast for each fire.
            Intent popup = sent.get(level);
            assertEquals("k" + level, popup.getStringExtra("message"));
            // At the leave level the popup carries no name and sets leave.
            assertEquals(level == 3 ? null : "d" + level, popup.getStringExtra("name"));
            assertEquals(level == 3, popup.getBooleanExtra("leave", false));
        }
    }

    @Test
    public void expiredDragonsLeaveEachWithItsPopup() {
        startApp();
        TokenStore store = TokenStore.getInstance();
        for (String name : new String[]{"old1", "kept", "old2"})
            store.addToken(dragon(name, name.equals("kept") ? 180 : -5));
        receive(activity, A + "FIRE_NEXT_POPUP");

        assertEquals(1, store.getTokens().size());
        assertEquals("kept", store.getTokens().get(0).getName());
        List<String> icons = new ArrayList<>();
        // Leave popups are found by tag, and their order must match the store's order.
        for (Fragment popup : activity.getFragmentManager().getFragments())
            if ("leave".equals(popup.getTag())) {
                icons.add(popup.getArguments().getString("imageUrl"));
                assertEquals(DragonEggsResources.bad_lord, popup.getArguments().getString("message"));
            }
        assertEquals(Arrays.asList("old1", "old2"), icons);
        // When dragons leave, no hungry dialog is shown as well.
        assertNull(dialog("hungry"));
    }

    @Test
    public void alarmActionsScheduleAndCancel() {
        for (String action : new String[]{"android.intent.action.BOOT_COMPLETED", A + "MANUAL_UPDATE_ALARMS",
                A + "FIRE_NEXT_NOTIFICATION"}) {
            receive(app(), action);
            List<ScheduledAlarm> list = alarms().getScheduledAlarms();
            assertEquals(1, list.size());
            assertEquals(A + "FIRE_NEXT_NOTIFICATION", action(list.get(0)));
            // Each action leaves exactly one notification alarm, about 30 minutes ahead within one
            // second, so repeating an action replaces the alarm rather than adding one.
            assertEquals(System.currentTimeMillis() + 1800000, list.get(0).triggerAtTime, 1000);
        }
        receive(app(), A + "FIRE_NEXT_POPUP");
        HashSet<String> actions = new HashSet<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            actions.add(action(alarm));
        assertEquals(new HashSet<>(Arrays.asList(A + "FIRE_NEXT_NOTIFICATION", A + "FIRE_NEXT_POPUP")), actions);
        // Stopping cancels both kinds of alarm.
        receive(app(), A + "MANUAL_STOP_ALARMS");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
