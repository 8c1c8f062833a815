/*
 * Sends analytics requests through the Unity host and checks what reaches ThinkingData, Firebase
 * and Adjust, as recorded in their static lists and properties. Each request is a JSON string
 * naming Func plus its own fields. The answer comes back as ok: with a message or error: with the
 * reason. The last test calls AnalyticsManager directly to check that malformed JSON throws
 * JSONException and that init without a current activity fails through its callback.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.analytics.TDAnalytics;

import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The analytics functions of the bridge, as Unity calls them, down to the analytics services. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsBridgeTest {
    private UnityHost host;

    @Before
    public void setUp() {
        host = UnityHost.start();
    }

    @Test
    public void initAnalyticsStartsThinkingData() {
        // initAnalytics starts ThinkingData with the manager's own app id.
        assertEquals("ok:initAnalytics call succeeded.", host.call(1, "{\"Func\":\"initAnalytics\"}"));
        assertEquals(AnalyticsManager.TD_APP_ID, TDAnalytics.appId);
    }

    @Test
    public void loginSetsAccountOfLaterEvents() throws Exception {
        // Login sets the account id, and the track event sent afterwards carries u42.
        assertEquals("ok:Analytics login call succeeded.",
                host.call(1, "{\"Func\":\"ThinkingData_loginWithAccountId\",\"Params\":\"u42\"}"));
        host.call(2, "{\"Func\":\"ThinkingData_track\",\"EventName\":\"e\"}");
        assertEquals("u42", TDAnalytics.events.get(0).getString("account"));
    }

    @Test
    public void trackTakesPropertiesAsObjectOrString() throws Exception {
        // Properties may be a JSON object, a string holding JSON, or a string that is not JSON.
        // The last case is tracked with empty properties rather than rejected, so all three events
        // arrive.
        assertEquals("ok:Analytics track call succeeded.", host.call(1,
                "{\"Func\":\"ThinkingData_track\",\"EventName\":\"level_end\",\"Properties\":{\"level\":3}}"));
        host.call(2, "{\"Func\":\"ThinkingData_track\",\"EventName\":\"shop\",\"Properties\":\"{\\\"item\\\":\\\"gem\\\"}\"}");
        host.call(3, "{\"Func\":\"ThinkingData_track\",\"EventName\":\"bare\",\"Properties\":\"not json\"}");
        assertEquals(3, TDAnalytics.events.size());
        JSONObject first = TDAnalytics.events.get(0);
        assertEquals("level_end", first.getString("name"));
        assertEquals(3, first.getJSONObject("properties").getInt("level"));
        assertEquals("gem", TDAnalytics.events.get(1).getJSONObject("properties").getString("item"));
        assertEquals(0, TDAnalytics.events.get(2).getJSONObject("properties").length());
    }

    @Test
    public void calibrateTimeShiftsEventTimes() throws Exception {
        // The server clock is one hour ahead; after calibration, event times include that offset,
        // so the next event's time falls within a minute after it.
        long server = System.currentTimeMillis() + 3_600_000L;
        assertEquals("ok:Analytics calibrateTime call succeeded.",
                host.call(1, "{\"Func\":\"ThinkingData_calibrateTime\",\"Timestamp\":" + server + "}"));
        host.call(2, "{\"Func\":\"ThinkingData_track\",\"EventName\":\"e\"}");
        long time = TDAnalytics.events.get(0).getLong("time");
        assertTrue(time >= server && time < server + 60_000);
    }

    @Test
    public void applicationPauseSetsLastLogoutTime() throws Exception {
        // Pause properties become user properties, with last_logout_time replaced by the current
        // time as yyyy-MM-dd HH:mm:ss, whatever value Unity sent.
        assertEquals("ok:handAppStateChange call succeeded.", host.call(1,
                "{\"Func\":\"SendOnApplicationPause\",\"Properties\":{\"level\":7,\"last_logout_time\":\"x\"}}"));
        assertEquals(7, TDAnalytics.userProperties.getInt("level"));
        assertTrue(TDAnalytics.userProperties.getString("last_logout_time")
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void userAddAddsNumbers() throws Exception {
        String add = "{\"Func\":\"SendThinkingData_user_add\",\"Property\":\"coins\",\"Number\":5}";
        assertEquals("ok:user_add call succeeded.", host.call(1, add));
        // user_add adds to the stored value, so two adds of 5 give 10.
        host.call(2, add);
        assertEquals(10, TDAnalytics.userProperties.getInt("coins"));
    }

    @Test
    public void timestampsAreSentAsUtcDatesInAnyLanguage() throws Exception {
        Locale language = Locale.getDefault();
        // Persian writes its own digits; the dates still go out in ASCII digits
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            // Call 5 sets last_logout_time under the Persian locale; the pattern check below
            // passes only with ASCII digits.
            host.call(5, "{\"Func\":\"SendOnApplicationPause\"}");
            // Timestamp is in seconds: 90 gives 00:01:30 after the epoch, formatted in UTC.
            assertEquals("ok:user_setOnce call succeeded.", host.call(1,
                    "{\"Func\":\"SendTimestampToThinkingData_user_setOnce\",\"Property\":\"first\",\"Timestamp\":90}"));
            // setOnce keeps the first value, so first stays at 90; user_set overwrites, so last
            // takes the second timestamp.
            host.call(2, "{\"Func\":\"SendTimestampToThinkingData_user_setOnce\",\"Property\":\"first\",\"Timestamp\":1700000000}");
            assertEquals("ok:user_set call succeeded.", host.call(3,
                    "{\"Func\":\"SendTimestampToThinkingData_user_set\",\"Property\":\"last\",\"Timestamp\":90}"));
            host.call(4, "{\"Func\":\"SendTimestampToThinkingData_user_set\",\"Property\":\"last\",\"Timestamp\":1700000000}");
        } finally {
            // Restored in finally so a failed call cannot leave other tests running under the
            // Persian locale.
            Locale.setDefault(language);
        }
        assertTrue(TDAnalytics.userProperties.getString("last_logout_time")
                .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("1970-01-01 00:01:30", TDAnalytics.userProperties.getString("first"));
        assertEquals("2023-11-14 22:13:20", TDAnalytics.userProperties.getString("last"));
    }

    @Test
    public void trackEventGoesToFirebaseAndAdjust() {
        assertEquals("ok:trackEventForFirebaseAndAdjust call succeeded.", host.call(1,
                "{\"Func\":\"TrackEventForFirebaseAndAdjust\",\"FirebaseEventName\":\"tutorial_done\",\"AdjustToken\":\"abc123\"}"));
        assertEquals("tutorial_done", FirebaseAnalytics.events.get(0).name);
        assertEquals("abc123", Adjust.trackedEvents.get(0).eventToken);

        // Without FirebaseEventName only Adjust is called: Firebase stays at one event while
        // Adjust reaches two.
        host.call(2, "{\"Func\":\"TrackEventForFirebaseAndAdjust\",\"AdjustToken\":\"only\"}");
        assertEquals(1, FirebaseAnalytics.events.size());
        assertEquals(2, Adjust.trackedEvents.size());
    }

    @Test
    public void badRequestsAreReportedAsErrors() {
        assertEquals("error:Account ID is missing for ThinkingData_loginWithAccountId.",
                host.call(1, "{\"Func\":\"ThinkingData_loginWithAccountId\",\"Params\":\"\"}"));
        assertEquals("error:EventName is missing for ThinkingData_track.",
                host.call(2, "{\"Func\":\"ThinkingData_track\",\"Properties\":{}}"));
        String noTime = "error:Timestamp is missing for ThinkingData_calibrateTime.";
        assertEquals(noTime, host.call(3, "{\"Func\":\"ThinkingData_calibrateTime\"}"));
        // Zero and negative timestamps are rejected like a missing one.
        assertEquals(noTime, host.call(4, "{\"Func\":\"ThinkingData_calibrateTime\",\"Timestamp\":0}"));
        assertEquals(noTime, host.call(5, "{\"Func\":\"ThinkingData_calibrateTime\",\"Timestamp\":-5}"));
        assertEquals("error:Unknown function: NoSuchFunc", host.call(6, "{\"Func\":\"NoSuchFunc\"}"));
        assertTrue(host.call(7, "{not json").startsWith("error:Invalid JSON format: "));
        // None of the rejected requests changed ThinkingData's account, events or time offset.
        assertNull(TDAnalytics.accountId);
        assertEquals(0, TDAnalytics.events.size());
        assertEquals(0, TDAnalytics.timeOffsetMillis);
    }

    @Test
    public void managerRejectsBadJsonAndInitWithoutActivity() {
        AnalyticsManager manager = AnalyticsManager.getInstance();
        // The manager throws on bad JSON, including an array or an empty string where an object is
        // expected.
        assertThrows(JSONException.class, () -> manager.trackEvent("e", "{bad"));
        assertThrows(JSONException.class, () -> manager.setUserProperties("[1]"));
        assertThrows(JSONException.class, () -> manager.addUserProperties(""));

        // With no current activity, init reports failure through the callback. The test reads the
        // message right after the call, so the callback has run before initAnalytics returns, and
        // ThinkingData gets no app id.
        UnityPlayer.currentActivity = null;
        AtomicReference<String> error = new AtomicReference<>();
        manager.initAnalytics((success, message) -> {
            assertFalse(success);
            error.set(message);
        });
        assertTrue(error.get().startsWith("initAnalytics failed"));
        assertNull(TDAnalytics.appId);
    }
}
