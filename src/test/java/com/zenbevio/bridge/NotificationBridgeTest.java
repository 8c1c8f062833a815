/*
 * Exercises the static NotificationBridge API under Robolectric: initializing, scheduling,
 * cancelling, permission checks, settings pages, system info and rescheduling from stored data.
 * Each scheduled notification is checked in two places: the alarm in the shadow AlarmManager,
 * whose saved intent targets GameNotificationReceiver with KEY_ID, KEY_TITLE and KEY_CONTENT
 * extras, and a JSON entry in the "GameNotifications" preferences under "notification_<id>". The
 * bridge finds its context through UnityPlayer.currentActivity, which UnityHost.start sets, so
 * clearing that field shows the no-context answers. Scheduling needs POST_NOTIFICATIONS, so tests
 * grant it before they schedule.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest {
    private Application app;
    private UnityHost host;

    @Before
    public void setUp() {
        // The flag is reset so every test begins uninitialized; initialize then requests
        // permission again, and schedulingRules can see scheduling turn the flag on.
        UnityHost.setField(NotificationBridge.class, null, "isInitialized", false);
        // Builds a fresh activity, makes it Unity's current activity and resets the singletons, so
        // the bridge has a context for every test.
        host = UnityHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Without this grant, scheduleNotification returns false and stores nothing (see
     * schedulingRules).
     */
    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * The same file and mode the bridge writes to; entries are keyed "notification_" plus the id,
     * as notification_7 for id 7.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("GameNotifications", Context.MODE_PRIVATE);
    }

    @Test
    public void initializeCreatesChannelAndAsksForPermission() {
        // No permission has been granted here, so initialize is expected both to create the
        // channel and to ask for POST_NOTIFICATIONS.
        NotificationBridge.initialize();

        NotificationChannel channel =
                app.getSystemService(NotificationManager.class).getNotificationChannel("GAME_OFFLINE_NOTIFY");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Request code 10001 is the one the bridge uses for its permission request;
        // requestNotificationPermission below expects the same code.
        assertEquals(10001, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
    }

    @Test
    public void scheduleSetsAlarmAndStoresData() throws Exception {
        grant();
        long before = System.currentTimeMillis();

        assertTrue(NotificationBridge.scheduleNotification(7, 60, "Energy", "Full again"));

        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay is in seconds: 60 becomes 60_000 ms after the current time, and the 5_000 ms
        // margin allows for time spent between the two clock reads.
        assertTrue(Math.abs(alarm.triggerAtTime - before - 60_000) < 5_000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GameNotificationReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Energy", fired.getStringExtra("KEY_TITLE"));
        assertEquals("Full again", fired.getStringExtra("KEY_CONTENT"));
        assertEquals(7, fired.getIntExtra("KEY_ID", 0));
        // The stored triggerTime must equal the alarm's own trigger time, since rescheduleAll
        // later sets alarms from this stored value.
        JSONObject data = new JSONObject(prefs().getString("notification_7", null));
        assertEquals(alarm.triggerAtTime, data.getLong("triggerTime"));
        assertEquals("Energy", data.getString("title"));
        assertEquals("Full again", data.getString("content"));
        assertEquals("7", NotificationBridge.getScheduledNotificationIds());
    }

    @Test
    public void cancelRemovesAlarmAndData() {
        grant();
        NotificationBridge.scheduleNotification(1, 60, "a", "b");
        NotificationBridge.scheduleNotification(2, 120, "c", "d");

        // Cancelling id 1 must leave id 2's alarm; the remaining alarm is identified by the KEY_ID
        // extra of its saved intent.
        NotificationBridge.cancelNotification(1);
        assertEquals(1, alarms().size());
        assertEquals(2, shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra("KEY_ID", 0));
        assertEquals("2", NotificationBridge.getScheduledNotificationIds());

        NotificationBridge.cancelAllNotifications();
        assertEquals(0, alarms().size());
        // With nothing scheduled, the id list is the empty string, not null.
        assertEquals("", NotificationBridge.getScheduledNotificationIds());
    }

    @Test
    public void permissionChecksAndRequest() {
        assertFalse(NotificationBridge.hasNotificationPermission());
        // Exact-alarm access comes from the static ShadowAlarmManager flag, which is off until set
        // below.
        assertFalse(NotificationBridge.canScheduleExactAlarms());
        grant();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(NotificationBridge.hasNotificationPermission());
        assertTrue(NotificationBridge.canScheduleExactAlarms());

        NotificationBridge.requestNotificationPermission();
        assertEquals(10001, shadowOf(host.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void openSettingsPages() {
        NotificationBridge.openAlarmSettings();
        Intent alarm = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarm.getAction());
        // The exact-alarm page is opened for this app through a "package:" data URI, while the
        // notification page below names the app through EXTRA_APP_PACKAGE.
        assertEquals("package:" + app.getPackageName(), alarm.getDataString());

        NotificationBridge.openNotificationSettings();
        Intent notif = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        assertEquals(app.getPackageName(), notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void systemInfoReportsLiveState() throws Exception {
        grant();
        NotificationBridge.initialize();
        // The permission was granted before initialize, so no request is expected.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());

        JSONObject info = new JSONObject(NotificationBridge.getSystemInfo());
        // 35 is the SDK level Robolectric runs this test at, so this assertion depends on that
        // setting.
        assertEquals(35, info.getInt("apiLevel"));
        assertTrue(info.getBoolean("hasNotificationPermission"));
        // The exact-alarm flag is never set in this test, so the report must say false.
        assertFalse(info.getBoolean("canScheduleExactAlarms"));
        assertTrue(info.getBoolean("initialized"));
    }

    @Test
    public void rescheduleAllDropsExpiredAndReschedulesFuture() throws Exception {
        grant();
        long now = System.currentTimeMillis();
        // Seeds one entry 1 s in the past and one 90 s ahead; rescheduleAll is expected to drop
        // the first and set an alarm for the second.
        prefs().edit()
                .putString("notification_3", "{\"triggerTime\":" + (now - 1000) + ",\"title\":\"old\"}")
                .putString("notification_4", "{\"triggerTime\":" + (now + 90_000) + ",\"title\":\"new\",\"content\":\"c\"}")
                .commit();

        assertEquals(1, NotificationBridge.rescheduleAll());

        assertNull(prefs().getString("notification_3", null));
        assertEquals(1, alarms().size());
        // The alarm fires at the stored absolute time (now + 90_000), not at a delay recomputed
        // from the time of rescheduling.
        assertTrue(Math.abs(alarms().get(0).triggerAtTime - now - 90_000) < 5_000);
        assertEquals("new", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("KEY_TITLE"));
        assertEquals("4", NotificationBridge.getScheduledNotificationIds());
    }

    @Test
    public void schedulingRules() throws Exception {
        // no notification permission: nothing set, nothing stored
        assertFalse(NotificationBridge.scheduleNotification(5, 60, "t", "c"));
        assertEquals(0, alarms().size());
        assertEquals("", NotificationBridge.getScheduledNotificationIds());
        // scheduling initializes lazily (channel created)
        assertTrue((Boolean) UnityHost.getField(NotificationBridge.class, null, "isInitialized"));
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannels().size() == 1);

        // without exact-alarm access the alarm is inexact; with it, exact
        grant();
        NotificationBridge.scheduleNotification(5, 60, "t", "c");
        // The shadow reports a window of -1 for an inexact alarm and 0 for an exact one, which
        // tells the two alarm kinds apart.
        assertEquals(-1, alarms().get(0).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // the same id replaces the earlier alarm and data; the delay is seconds as a long
        NotificationBridge.scheduleNotification(5, 3_000_000, "t2", "c2");
        assertEquals(1, alarms().size());
        assertEquals(0, alarms().get(0).getWindowLengthMs());
        // 3_000_000 s is 3_000_000_000 ms, more than an int can hold (2_147_483_647); a trigger
        // past 2_999_000_000 ms ahead shows the conversion did not overflow.
        assertTrue(alarms().get(0).triggerAtTime - System.currentTimeMillis() > 2_999_000_000L);
        assertEquals("t2", new JSONObject(prefs().getString("notification_5", null)).getString("title"));

        // future entries are kept while scheduling fails; unreadable entries are skipped
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prefs().edit().putString("notification_9", "not json").commit();
        // Permission is now denied, so no entry is rescheduled and the count is 0; the unreadable
        // "not json" entry does not abort the run.
        assertEquals(0, NotificationBridge.rescheduleAll());
        assertTrue(prefs().contains("notification_5"));

        // no Unity activity
        UnityPlayer.currentActivity = null;
        assertFalse(NotificationBridge.scheduleNotification(6, 60, "t", "c"));
        assertFalse(NotificationBridge.hasNotificationPermission());
        assertEquals("", NotificationBridge.getScheduledNotificationIds());
        // rescheduleAll returns -1 when there is no context, which is distinct from 0 rescheduled.
        assertEquals(-1, NotificationBridge.rescheduleAll());
        assertEquals("context is null", new JSONObject(NotificationBridge.getSystemInfo()).getString("error"));
    }
}
