/*
 * Checks the in-app update flow of the Unity activity through UnityHost calls, using a fake
 * AppUpdateManager whose static listing stands for what the store offers. configure sends the
 * dialog texts with the CheckForUpdate switch, and then Robolectric's main looper is idled. The
 * tests inspect the dialog that is shown, look up its views by their exact text and click them,
 * and read the immediate-update screen the activity started with request code 7301. Activity
 * results and onResume are fed back by hand to check when the activity asks again and when it
 * stays silent.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.InstallStatus;
import com.zenbevio.bridge.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    /**
     * The JSON is deliberately left open: configure appends the CheckForUpdate field and both
     * closing braces.
     */
    private static final String TEXTS = "{\"Func\":\"ConfigureInAppUpdateTexts\",\"Params\":{"
            + "\"RequiredUpdateTitle\":\"Must update\",\"RequiredUpdateMessage\":\"Old version\","
            + "\"RequiredUpdatePositiveButton\":\"Get it\",\"RequiredUpdateNegativeButton\":\"Quit\","
            + "\"CompleteUpdateTitle\":\"All set\",\"CompleteUpdateMessage\":\"Restart to install\","
            + "\"CompleteUpdatePositiveButton\":\"Restart\",\"CompleteUpdateNegativeButton\":\"Not now\"";

    private UnityHost host;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        host = UnityHost.start();
        // The shadow records the activities started for a result, which startedUpdateRequestCode
        // consumes one at a time.
        shadow = shadowOf(host.activity);
    }

    /**
     * Returns the activity's reply, such as "ok:In-app update texts configured.".
     */
    private String configure(int callId, boolean check) {
        return host.call(callId, TEXTS + ",\"CheckForUpdate\":" + check + "}}");
    }

    /**
     * Runs the tasks posted to the paused main looper, so dialogs appear and clicks take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest dialog only while it is still showing, so a dismissed dialog counts as
     * none.
     */
    private static AlertDialog shownDialog() {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the string exactly, or
     * null when none does.
     */
    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Searches the dialog's whole window and fails the test when no view shows the text.
     */
    private static TextView text(AlertDialog dialog, String text) {
        TextView view = text(dialog.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        return view;
    }

    /**
     * Returns -1 when nothing was started. Each call takes the next recorded start, so a second
     * flow must be started again before it can be seen.
     */
    private int startedUpdateRequestCode() {
        idle();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            return -1;
        }
        // Any started activity must carry the immediate-update action.
        assertEquals(AppUpdateManager.ACTION_IMMEDIATE_UPDATE, started.intent.getAction());
        return started.requestCode;
    }

    @Test
    public void configuredTextsWithNoUpdateStartNothing() {
        // With no listing, configuring shows no dialog and starts no flow.
        assertEquals("ok:In-app update texts configured.", configure(1, true));
        assertNull(shownDialog());
        assertEquals(-1, startedUpdateRequestCode());
    }

    @Test
    public void flexibleDownloadShowsCompleteDialogThatInstalls() {
        // Here the flexible download leads straight to the complete dialog, and no update screen
        // is started.
        AppUpdateManager.listing = new AppUpdateManager.Listing(2, 3);
        assertEquals("ok:In-app update texts configured.", configure(1, true));
        // Waits until the dialog appears, because the download finishes only after the configure
        // call has returned.
        UnityHost.awaitTrue(() -> shownDialog() != null);
        AlertDialog dialog = shownDialog();
        assertEquals(-1, startedUpdateRequestCode());
        // The title is white, the message is 0xFF385372, the secondary button has a background,
        // and the dialog cannot be cancelled.
        assertEquals(Color.WHITE, text(dialog, "All set").getCurrentTextColor());
        assertEquals(0xFF385372, text(dialog, "Restart to install").getCurrentTextColor());
        assertNotNull(text(dialog, "Not now").getBackground());
        assertFalse(shadowOf(dialog).isCancelable());

        // The Restart button dismisses the dialog.
        text(dialog, "Restart").performClick();
        idle();
        assertFalse(dialog.isShowing());
        // completeUpdate installed the downloaded update, so the store lists none any more.
        assertNull(AppUpdateManager.listing);
    }

    @Test
    public void cancelledImmediateUpdateShowsRequiredDialog() {
        // This listing leads to the immediate flow, started with request code 7301.
        AppUpdateManager.listing = new AppUpdateManager.Listing(4, 0);
        configure(1, true);
        assertEquals(7301, startedUpdateRequestCode());

        // A cancelled result for 7301 brings up the required-update dialog.
        host.activity.onActivityResult(7301, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = shownDialog();
        assertNotNull(text(dialog, "Old version"));
        // Its update button checks again and starts the immediate flow again; its other button quits.
        text(dialog, "Get it").performClick();
        // Clicking "Get it" starts the 7301 flow again, and cancelling it shows the dialog once
        // more.
        assertEquals(7301, startedUpdateRequestCode());
        host.activity.onActivityResult(7301, Activity.RESULT_CANCELED, null);
        // The negative button finishes the activity.
        text(shownDialog(), "Quit").performClick();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void updateTypeRules() {
        // High priority without Immediate allowed goes Flexible: no screen, a download, the prompt.
        AppUpdateManager.Listing listing = new AppUpdateManager.Listing(5, null);
        // With Immediate not allowed, the fake is expected to download and reach DOWNLOADED
        // without starting any screen.
        listing.immediateAllowed = false;
        AppUpdateManager.listing = listing;
        configure(1, true);
        assertEquals(-1, startedUpdateRequestCode());
        assertEquals(InstallStatus.DOWNLOADED, listing.installStatus);
        text(shownDialog(), "Not now").performClick();
        // A declined Flexible flow, a finished Immediate one and a stale result ask nothing more.
        host.activity.onActivityResult(7301, Activity.RESULT_CANCELED, null);
        // After "Not now", a late cancelled 7301 result shows nothing.
        assertNull(shownDialog());
        AppUpdateManager.listing = new AppUpdateManager.Listing(4, 0);
        configure(2, true);
        assertEquals(7301, startedUpdateRequestCode());
        // An OK result ends the flow, so a cancel that follows it is ignored.
        host.activity.onActivityResult(7301, Activity.RESULT_OK, null);
        host.activity.onActivityResult(7301, Activity.RESULT_CANCELED, null);
        assertNull(shownDialog());
        // Results with other request codes are not the update's.
        configure(3, true);
        assertEquals(7301, startedUpdateRequestCode());
        // Request code 7302 is not the update's, so no dialog follows.
        host.activity.onActivityResult(7302, Activity.RESULT_CANCELED, null);
        assertNull(shownDialog());
    }

    @Test
    public void resumeRules() {
        // The listing is already downloaded, so only the resume logic can raise the install
        // prompt.
        AppUpdateManager.Listing listing = new AppUpdateManager.Listing(1, 0);
        listing.installStatus = InstallStatus.DOWNLOADED;
        AppUpdateManager.listing = listing;
        // Nothing is resumed before Unity configured the texts, nor with the check turned off.
        host.activity.onResume();
        // Configuring with the check off still keeps the later onResume silent.
        assertNull(shownDialog());
        configure(1, false);
        host.activity.onResume();
        assertNull(shownDialog());
        // With the check on, a download finished meanwhile asks to install.
        AppUpdateManager.listing = null;
        // The listing is hidden while configuring, so the check itself finds nothing and only
        // onResume can see the download.
        configure(2, true);
        AppUpdateManager.listing = listing;
        host.activity.onResume();
        assertNotNull(text(shownDialog(), "All set"));
        text(shownDialog(), "Not now").performClick();

        // An Immediate update still under way is resumed only when this process started it.
        listing = new AppUpdateManager.Listing(5, 0);
        // An immediate update that is in progress but was not started by this process is not
        // resumed.
        listing.immediateInProgress = true;
        AppUpdateManager.listing = listing;
        host.activity.onResume();
        assertEquals(-1, startedUpdateRequestCode());
        listing.immediateInProgress = false;
        // Configuring now starts the immediate flow itself, so the activity remembers that it owns
        // it.
        configure(3, true);
        assertEquals(7301, startedUpdateRequestCode());
        listing.immediateInProgress = true;
        // onResume restarts the owned flow with the same request code 7301.
        host.activity.onResume();
        assertEquals(7301, startedUpdateRequestCode());
    }
}
