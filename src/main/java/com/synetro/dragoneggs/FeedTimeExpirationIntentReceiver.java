/*
 * Runs the feed-expiration reminders. Explicit broadcasts from the activity or from the alarm
 * manager carry an action, and onReceive schedules, cancels or fires alarms according to it. There
 * are two chains, a notification alarm and a popup alarm, and each is re-armed half an hour ahead
 * with a one-shot RTC alarm. The popup chain also picks the most urgent dragon from TokenStore and
 * sends a local broadcast, which the activity's popup receiver turns into a dialog.
 */
package com.synetro.dragoneggs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.List;

import unnamed.Dragon;
import unnamed.TokenStore;

/**
 * {@link WakefulBroadcastReceiver} used for WakeAlarms. 3 different
 * types of actions are available:
 * <p/>
 * <ul>
 * <li>POPUP alarms. Periodically work and show popup dialogs on the screen.</li>
 * <li>Update alarms. Schedules the next alarm in half an hour.</li>
 * <li>Stops all alarms. Stops all low level alarms.</li>
 * </ul>
 */
public class FeedTimeExpirationIntentReceiver extends WakefulBroadcastReceiver
{
    private final String tag;

    public FeedTimeExpirationIntentReceiver()
    {
        tag = "ExpirationsIR";
    }

    /**
     * Repeated calls never stack: an equal PendingIntent (same component, action and request code
     * 0) replaces any pending alarm for it.
     */
    private void scheduleNextAlarm(Context context)
    {
        // schedule in half an hour
        long triggerTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR;

        Intent alarmIntent = new Intent(context, FeedTimeExpirationIntentReceiver.class);
        alarmIntent.setAction("com.synetro.dragoneggs.FIRE_NEXT_NOTIFICATION");

        PendingIntent sender = PendingIntent
                .getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC fires on wall-clock time and does not wake a sleeping device; the alarm is delivered
        // when the device next wakes.
        am.set(AlarmManager.RTC, triggerTime, sender);
    }

    /**
     * Works like scheduleNextAlarm, but for the popup action; the two PendingIntents differ only
     * in their action, which keeps them separate.
     */
    private void schedulePopupAlarm(Context context)
    {
        // schedule in half an hour
        long triggerTime = System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR;

        Intent alarmIntent = new Intent(context, FeedTimeExpirationIntentReceiver.class);
        alarmIntent.setAction("com.synetro.dragoneggs.FIRE_NEXT_POPUP");

        PendingIntent sender = PendingIntent
                .getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, triggerTime, sender);
    }

    /**
     * Rebuilds PendingIntents equal to the scheduled ones so that cancel matches them; intent
     * matching ignores extras, so rebuilding the action and component is enough.
     */
    private void cancelAlarms(Context context)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel update alarm
        Intent alarmIntent = new Intent(context, FeedTimeExpirationIntentReceiver.class);
        alarmIntent.setAction("com.synetro.dragoneggs.FIRE_NEXT_NOTIFICATION");
        PendingIntent alarmSender = PendingIntent
                .getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(alarmSender);

        // Cancel Popup alarm
        Intent popupAlarmIntent = new Intent(context, FeedTimeExpirationIntentReceiver.class);
        popupAlarmIntent.setAction("com.synetro.dragoneggs.FIRE_NEXT_POPUP");
        PendingIntent popupAlarmSender = PendingIntent
                .getBroadcast(context, 0, popupAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(popupAlarmSender);
    }

    /**
     * Keeps the most urgent dragon: level 4 when overdue, 3 with under one hour left, 2 under two
     * hours, 1 under four. A dragon takes over when its level is at least the current one, so ties
     * go to the later dragon. Example: dragons with 90 and 30 minutes left give level 2, then 3,
     * so the 30-minute one is kept in either order.
     */
    private void showExpirationPopup(Context context)
    {
        String name = "";
        String icon = "";
        int urgency = 0;

        // Get the most urgent expiration
        List<Dragon> tokens = TokenStore.getInstance().getTokens();
        for (Dragon token : tokens) {
            // Get time difference left.
            if (token.getStaminaEndTime() < System.currentTimeMillis()) {
                name = token.getName();
                icon = token.getIcon();
                urgency = 4;
            }
            else if (token.getStaminaEndTime() - System.currentTimeMillis() < 3600000L &&
                    urgency < 4) {
                name = token.getName();
                icon = token.getIcon();
                urgency = 3;
            }
            else if ((token.getStaminaEndTime() - System.currentTimeMillis() < 7200000L) &&
                    urgency < 3) {
                name = token.getName();
                icon = token.getIcon();
                urgency = 2;
            }
            else if (token.getStaminaEndTime() - System.currentTimeMillis() < 14400000L &&
                    urgency < 2) {
                name = token.getName();
                icon = token.getIcon();
                urgency = 1;
            }
        }

        // If no dragon has less than four hours left, nothing is broadcast.
        if (urgency > 0) {
            Intent timeIntent = new Intent("com.synetro.dragoneggs.SHOW_EXPIRATION_POPUP");
            // The message index is urgency minus one, matching the order saveMessages received in
            // initScreen. The overdue case sends no name or icon and sets leave, so the activity
            // looks up the overdue dragons itself.
            if (urgency == 4) {
                timeIntent.putExtra("message", TokenStore.getInstance().getMessages()[3]);
                timeIntent.putExtra("leave", true);
            }
            else if (urgency == 3) {
                timeIntent.putExtra("message", TokenStore.getInstance().getMessages()[2]);
                timeIntent.putExtra("name", name);
                timeIntent.putExtra("icon", icon);
            }
            else if (urgency == 2) {
                timeIntent.putExtra("message", TokenStore.getInstance().getMessages()[1]);
                timeIntent.putExtra("name", name);
                timeIntent.putExtra("icon", icon);

            }
            else {
                timeIntent.putExtra("message", TokenStore.getInstance().getMessages()[0]);
                timeIntent.putExtra("name", name);
                timeIntent.putExtra("icon", icon);
            }
            // Only a receiver registered through LocalBroadcastManager in this process gets this;
            // when none is registered, nothing shows.
            LocalBroadcastManager.getInstance(context).sendBroadcast(timeIntent);
        }
    }

    /**
     * Boot, manual update and each notification alarm all just schedule the next notification
     * alarm, which keeps that chain going. The popup action both shows a popup and re-arms the
     * popup chain.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Schedule system alarms
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleNextAlarm(context);
        }
        // Update alarm
        else if ("com.synetro.dragoneggs.MANUAL_UPDATE_ALARMS".equals(action)) {
            scheduleNextAlarm(context);
        }
        // Clear alarms
        else if ("com.synetro.dragoneggs.MANUAL_STOP_ALARMS".equals(action)) {
            cancelAlarms(context);
        }
        // Set up alarms for items
        else if ("com.synetro.dragoneggs.FIRE_NEXT_NOTIFICATION".equals(action)) {
            scheduleNextAlarm(context);
        }
        // Show the expiration popup and schedule the next one
        else if ("com.synetro.dragoneggs.FIRE_NEXT_POPUP".equals(action)) {
            showExpirationPopup(context);
            schedulePopupAlarm(context);
        }
    }
}
