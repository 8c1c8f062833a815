/*
 * Checks how the Unity activity reports notification launches and permission results to Unity. It
 * advances the paused main looper's clock to test the delays before each send and the retries
 * while sending fails. Launch intents come from a real GameNotificationReceiver post, and the
 * private checkNotificationIntent method is called by reflection to simulate cold and warm starts.
 * StartingActivity makes the first sends fail, so the retry counts and the flag left on the intent
 * can be checked.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenbevio.bridge.GameNotificationReceiver;
import com.zenbevio.bridge.UnityHost;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityNotificationTest {
    /** Unity not ready yet: the first sends fail, as when UnitySendMessage throws. */
    public static class StartingActivity extends UnityPlayerActivity {
        /**
         * The number of sends that fail before one is allowed through.
         */
        int failures;
        /**
         * Counts every send that was tried, whether it failed or not.
         */
        int attempts;

        @Override
        public boolean sendDictionaryToUnity(Map<String, Object> dataMap) {
            attempts++;
            // Compares before decrementing, so failures = 2 rejects the first two sends and lets
            // the third through.
            return failures-- <= 0 && super.sendDictionaryToUnity(dataMap);
        }
    }

    private Application app;
    private UnityHost host;

    @Before
    public void setUp() {
        // UnityHost.start gives the shared activity, while the application is used to post
        // notifications and to grant permissions.
        host = UnityHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    private static void advance(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject onlyMessage() throws Exception {
        // Asserts exactly one send, addressed to PlatformModule.OnMessageReceived, and returns its
        // parsed payload.
        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("PlatformModule", sent[0]);
        assertEquals("OnMessageReceived", sent[1]);
        return new JSONObject(sent[2]);
    }

    /** The tap intent of a notification the receiver posted. */
    private Intent tapIntent() {
        // The permission is granted first so that the receiver can post notification 7.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new GameNotificationReceiver().onReceive(app, new Intent()
                .putExtra("KEY_ID", 7).putExtra("KEY_TITLE", "Boss").putExtra("KEY_CONTENT", "Fight"));
        // Reads the intent stored inside the notification's content PendingIntent.
        return shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7).contentIntent)
                .getSavedIntent();
    }

    private static void check(UnityPlayerActivity activity, Intent intent, boolean coldStart) throws Exception {
        // checkNotificationIntent is private, so it is reached by reflection.
        Method check = UnityPlayerActivity.class.getDeclaredMethod("checkNotificationIntent", Intent.class, boolean.class);
        check.setAccessible(true);
        check.invoke(activity, intent, coldStart);
    }

    @Test
    public void coldLaunchFromNotificationTellsUnity() throws Exception {
        Intent tap = tapIntent();
        check(host.activity, tap, true);

        // A cold start sends at 3000 ms and not one millisecond earlier.
        advance(2999);
        assertEquals(0, UnityPlayer.sentMessages.size());
        advance(1);
        JSONObject message = onlyMessage();
        assertEquals("OnNotificationLaunch", message.getString("Func"));
        assertEquals(7, message.getInt("id"));
        assertEquals("Boss", message.getString("title"));
        assertEquals("Fight", message.getString("content"));
        assertTrue(message.getBoolean("isColdStart"));
        // delivered: the flag is cleared, so the same intent is not reported again
        assertFalse(tap.hasExtra("fromNotification"));
        // With the flag already cleared, checking the same intent again sends nothing, even after
        // 20 seconds.
        check(host.activity, tap, true);
        advance(20_000);
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void warmLaunchThroughNewIntent() throws Exception {
        List<Intent> toUnity = new ArrayList<>();
        // A UnityPlayer subclass records the intents passed to newIntent instead of handling them.
        host.activity.mUnityPlayer = new UnityPlayer(host.activity, host.activity) {
            @Override
            public void newIntent(Intent intent) {
                toUnity.add(intent);
            }
        };
        Intent tap = tapIntent();
        // onNewIntent replaces the activity's intent, forwards it to UnityPlayer and sends the
        // launch within 100 ms, marked as a warm start.
        host.activity.onNewIntent(tap);

        assertEquals(tap, host.activity.getIntent());
        assertEquals(List.of(tap), toUnity);
        advance(100);
        JSONObject message = onlyMessage();
        assertEquals("OnNotificationLaunch", message.getString("Func"));
        assertFalse(message.getBoolean("isColdStart"));

        // an intent without the flag sends nothing
        host.activity.onNewIntent(new Intent().putExtra("notificationId", 3));
        // That intent carries no fromNotification flag, so the count stays at one.
        advance(20_000);
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void launchRetriesWhileUnityIsNotReady() throws Exception {
        StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).get();
        // cold: attempts at 3000, 5000, 7000 ms; the third gets through
        activity.failures = 2;
        // Attempts fall at 3000 and 5000 ms, so 6999 ms have seen two and the third comes at 7000.
        check(activity, tapIntent(), true);
        advance(6999);
        assertEquals(2, activity.attempts);
        advance(1);
        assertEquals(3, activity.attempts);
        assertEquals("OnNotificationLaunch", onlyMessage().getString("Func"));

        // cold: at most 5 attempts, and the flag stays when none got through
        activity.attempts = 0;
        // All sends fail here, to show the cap on attempts.
        activity.failures = 100;
        Intent tap = tapIntent();
        check(activity, tap, true);
        advance(60_000);
        assertEquals(5, activity.attempts);
        // Because no send got through, the flag stays on the intent, which lets the warm check
        // below reuse it.
        assertTrue(tap.hasExtra("fromNotification"));

        // warm: a single attempt
        activity.attempts = 0;
        // A warm start tries once and does not retry.
        check(activity, tap, false);
        advance(60_000);
        assertEquals(1, activity.attempts);
    }

    @Test
    public void permissionResultTellsUnity() throws Exception {
        // Request code 10001 is the one taken as the notification permission request.
        host.activity.onRequestPermissionsResult(10001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The result is sent after 500 ms.
        advance(499);
        assertEquals(0, UnityPlayer.sentMessages.size());
        advance(1);
        JSONObject message = onlyMessage();
        assertEquals("OnNotificationPermissionResult", message.getString("Func"));
        assertTrue(message.getBoolean("granted"));
    }

    @Test
    public void permissionResultRules() throws Exception {
        String[] asked = {Manifest.permission.POST_NOTIFICATIONS};
        // A denied result and an empty result array are both reported as not granted, while
        // request code 123 is ignored, which leaves two messages.
        host.activity.onRequestPermissionsResult(10001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        host.activity.onRequestPermissionsResult(10001, asked, new int[0]);
        host.activity.onRequestPermissionsResult(123, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        advance(500);
        assertEquals(2, UnityPlayer.sentMessages.size());
        JSONObject denied = new JSONObject(UnityPlayer.sentMessages.get(0)[2]);
        assertEquals("OnNotificationPermissionResult", denied.getString("Func"));
        assertFalse(denied.getBoolean("granted"));
        assertFalse(new JSONObject(UnityPlayer.sentMessages.get(1)[2]).getBoolean("granted"));

        // three attempts at 500, 2000 and 3500 ms while Unity is not ready
        StartingActivity activity = Robolectric.buildActivity(StartingActivity.class).get();
        // All sends fail, so attempts fall at 500, 2000 and 3500 ms and no more follow.
        activity.failures = 100;
        activity.onRequestPermissionsResult(10001, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        advance(3499);
        assertEquals(2, activity.attempts);
        advance(60_000);
        assertEquals(3, activity.attempts);
    }

    @Test
    public void permissionGrantedWhileAwayIsReportedOnResume() throws Exception {
        // Without the permission, resuming reports nothing.
        host.activity.onResume();
        advance(5000);
        assertEquals(0, UnityPlayer.sentMessages.size());

        // Granting while away changes the state, so the next resume reports granted after 500 ms.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.activity.onResume();
        advance(500);
        JSONObject message = onlyMessage();
        assertEquals("OnNotificationPermissionResult", message.getString("Func"));
        assertTrue(message.getBoolean("granted"));

        // only the change is reported
        host.activity.onResume();
        // A resume with the state unchanged adds no message.
        advance(5000);
        assertEquals(1, UnityPlayer.sentMessages.size());
    }
}
