/*
 * Checks NotificationDebugHelper against the same "GameNotifications" preferences that
 * NotificationBridge writes. setUp schedules id 8 through the bridge, 120 s ahead, with a quoted
 * title and multi-line content, so the helper's JSON output must escape them and read them back
 * unchanged. It also writes an expired entry for id 2 straight into the preferences. The tests
 * then read, clean and verify these entries, and check the answers for a missing activity and for
 * entries without triggerTime.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationDebugHelperTest {
    private Application app;
    private long now;

    @Before
    public void setUp() {
        UnityHost.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The quote and newline make the helper's JSON output escape these characters, which the
        // reads below check by round trip.
        NotificationBridge.scheduleNotification(8, 120, "Say \"hi\"", "line\nbreak");
        // Taken after scheduling, so id 2's triggerTime of now - 5000 is surely in the past.
        now = System.currentTimeMillis();
        prefs().edit().putString("notification_2", "{\"triggerTime\":" + (now - 5000) + ",\"title\":\"old\"}").commit();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("GameNotifications", Context.MODE_PRIVATE);
    }

    @Test
    public void detailListsEveryStoredNotification() throws Exception {
        JSONObject detail = new JSONObject(NotificationDebugHelper.getScheduledNotificationsDetail());
        // count covers both the scheduled entry and the hand-written expired one.
        assertEquals(2, detail.getInt("count"));
        JSONArray list = detail.getJSONArray("notifications");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            // The order of the list is not relied on, so each item is checked by its id.
            if (item.getInt("id") == 8) {
                assertEquals("Say \"hi\"", item.getString("title"));
                assertEquals("line\nbreak", item.getString("content"));
                assertFalse(item.getBoolean("isExpired"));
                // remainingSeconds is about 120; the 5 s margin covers time spent since setUp
                // scheduled it.
                assertTrue(Math.abs(item.getLong("remainingSeconds") - 120) <= 5);
            } else {
                assertEquals(2, item.getInt("id"));
                assertTrue(item.getBoolean("isExpired"));
            }
        }
        // Checked after the loop, so a list that lacks one of the two entries still fails.
        assertEquals(2, list.length());
    }

    @Test
    public void cleanExpiredRemovesOnlyPastEntries() {
        // Only id 2 is past its trigger time, so exactly one entry is removed and id 8 stays
        // scheduled.
        assertEquals(1, NotificationDebugHelper.cleanExpiredNotifications());
        assertFalse(prefs().contains("notification_2"));
        assertEquals("8", NotificationBridge.getScheduledNotificationIds());
    }

    @Test
    public void verifyReportsStoredData() throws Exception {
        JSONObject found = new JSONObject(NotificationDebugHelper.verifyNotification(8));
        assertTrue(found.getBoolean("exists"));
        assertEquals("Say \"hi\"", found.getString("title"));
        assertTrue(Math.abs(found.getLong("remainingSeconds") - 120) <= 5);
        // An unknown id gives exists false instead of an error.
        assertFalse(new JSONObject(NotificationDebugHelper.verifyNotification(99)).getBoolean("exists"));
    }

    @Test
    public void printDebugInfoLogsStateAndDetail() {
        NotificationDebugHelper.printDebugInfo();
        StringBuilder log = new StringBuilder();
        // The helper logs under the "NotificationDebug" tag; its lines are joined so one search
        // covers the whole output.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationDebug")) {
            log.append(item.msg).append('\n');
        }
        // The joined log is passed as the failure message, so a failing run shows what was
        // actually logged.
        assertTrue(log.toString(), log.toString().contains("\"hasNotificationPermission\":true"));
        assertTrue(log.toString(), log.toString().contains("\"count\":2"));
    }

    @Test
    public void rulesWithoutActivityOrWithBadData() throws Exception {
        // An entry without triggerTime is added next to ids 8 and 2 to check how each helper call
        // treats it.
        prefs().edit().putString("notification_5", "{\"title\":\"no time\"}").commit();
        // a stored entry without triggerTime is left out of the list, not cleaned, and reported as an error
        assertEquals(2, new JSONObject(NotificationDebugHelper.getScheduledNotificationsDetail())
                .getJSONArray("notifications").length());
        // Still only id 2 is counted as cleaned; the entry without triggerTime is neither expired
        // nor removed.
        assertEquals(1, NotificationDebugHelper.cleanExpiredNotifications());
        assertTrue(prefs().contains("notification_5"));
        assertTrue(new JSONObject(NotificationDebugHelper.verifyNotification(5)).has("error"));

        prefs().edit().clear().commit();
        // With no entries, the detail is this exact compact JSON, with a zero count and an empty
        // array.
        assertEquals("{\"count\":0,\"notifications\":[]}", NotificationDebugHelper.getScheduledNotificationsDetail());

        UnityPlayer.currentActivity = null;
        // Without a context, cleaning returns -1 rather than 0.
        assertEquals(-1, NotificationDebugHelper.cleanExpiredNotifications());
        assertEquals("context is null",
                new JSONObject(NotificationDebugHelper.verifyNotification(8)).getString("error"));
    }
}
