/*
 * Checks scheduled game notifications end to end. NotificationBridge stores the data and sets an
 * alarm, Robolectric fires it into GameNotificationReceiver, and the receiver posts on channel
 * GAME_OFFLINE_NOTIFY with a tap intent back to UnityPlayerActivity. Posting removes the
 * notification_<id> entry from the GameNotifications preferences; with POST_NOTIFICATIONS denied
 * nothing is posted and the entry stays.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        UnityHost.start();
        app = RuntimeEnvironment.getApplication();
        // Granted for every test; the second test denies it partway through.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("GameNotifications", Context.MODE_PRIVATE);
    }

    /** The alarm set by scheduleNotification fires into the manifest receiver. */
    @Test
    public void firedAlarmPostsNotificationThatOpensTheGame() {
        NotificationBridge.scheduleNotification(7, 60, "Boss", "The boss is here");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Only one alarm was scheduled, so index 0 is the one for id 7; the test then polls until
        // the notification appears.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        UnityHost.awaitTrue(() -> notifications().size() == 1);

        Notification notification = notifications().getNotification(7);
        assertEquals("GAME_OFFLINE_NOTIFY", notification.getChannelId());
        assertEquals("Boss", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The boss is here", notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent opens UnityPlayerActivity and carries the id, title and content with
        // fromNotification set to true.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertEquals(7, tap.getIntExtra("notificationId", 0));
        assertEquals("Boss", tap.getStringExtra("notificationTitle"));
        assertEquals("The boss is here", tap.getStringExtra("notificationContent"));
        // After posting, the stored entry for id 7 is gone.
        assertFalse(prefs().contains("notification_7"));
    }

    @Test
    public void defaultsAndPermissionRule() {
        // A direct onReceive with an empty title and no content falls back to the receiver's
        // default title and text.
        Intent fired = new Intent().putExtra("KEY_ID", 3).putExtra("KEY_TITLE", "");
        new GameNotificationReceiver().onReceive(app, fired);
        Notification notification = notifications().getNotification(3);
        assertEquals("游戏提醒", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("精彩活动正在进行中！", notification.extras.getString(Notification.EXTRA_TEXT));

        // without the permission nothing is shown and the stored data stays for a later try
        NotificationBridge.scheduleNotification(4, 60, "t", "c");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new GameNotificationReceiver().onReceive(app, new Intent().putExtra("KEY_ID", 4));
        // The count stays at the one notification posted earlier.
        assertEquals(1, notifications().size());
        assertTrue(prefs().contains("notification_4"));
    }
}
