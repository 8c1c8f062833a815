/*
 * Calls two of the Unity activity's functions through UnityHost and checks their replies: the
 * in-app review flow completes, and jumpToFansPage opens its Params as a URL in a view intent or
 * rejects a missing or empty URL.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenbevio.bridge.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingAndFansPageTest {

    @Test
    public void requestUserRatingCompletesTheReviewFlow() {
        UnityHost host = UnityHost.start();
        // The reply is prefixed "ok:" on success.
        assertEquals("ok:Review flow completed.", host.call(1, "{\"Func\":\"requestUserRating\"}"));
    }

    @Test
    public void jumpToFansPageOpensTheUrl() {
        UnityHost host = UnityHost.start();
        String url = "https://www.facebook.com/gearworld";
        assertEquals("ok:jumpToFansPage call succeeded.",
                host.call(1, "{\"Func\":\"jumpToFansPage\",\"Params\":\"" + url + "\"}"));
        // The URL is opened by a view intent whose data is the Params string unchanged.
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());

        // A missing Params field and an empty one give the same error.
        assertEquals("error:URL is missing for jumpToFansPage.", host.call(2, "{\"Func\":\"jumpToFansPage\"}"));
        assertEquals("error:URL is missing for jumpToFansPage.",
                host.call(3, "{\"Func\":\"jumpToFansPage\",\"Params\":\"\"}"));
        // The rejected calls start no further activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
