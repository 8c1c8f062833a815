/*
 * The README's example: starts the plug-in in its hosts and plays Unity's part, no more. Android is
 * the host here under Robolectric; Unity's engine is the UnityPlayer stand-in. It builds
 * UnityPlayerActivity, sets UnityPlayer.currentActivity, puts in place and initialises the ad
 * managers, hands in a printing CallbackInterface, sends each line of the given file to
 * callNativeAsyncMethod, runs the looper until the answer arrives, and prints every callback and
 * every UnitySendMessage.
 *
 * mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false -Dexample.calls=example/calls.txt
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.zenbevio.bridge.AndroidNativeBridge;
import com.zenbevio.bridge.CallbackInterface;
import com.zenbevio.bridge.UnityHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private int printedMessages;

    @Test
    public void run() throws Exception {
        // onCreate ends the process unless the app is signed with the release key: start behind that check.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).get();
        UnityPlayer.currentActivity = activity;
        UnityHost.afterSignatureCheck(activity);
        UnityPlayerActivity.rewardAdManager.initialize(activity,
                System.getProperty("example.ajHost", "http://localhost:8123/"), "example-token",
                activity.getPackageName(), "example-player");
        UnityPlayerActivity.interstitialAdManager.initialize();

        Set<Integer> answered = ConcurrentHashMap.newKeySet();
        AndroidNativeBridge bridge = AndroidNativeBridge.getInstance();
        bridge.setCallbackHandler(new CallbackInterface() {
            @Override
            public void onSuccess(int callId, String result) {
                System.out.println("onSuccess(" + callId + "): " + result);
                answered.add(callId);
            }

            @Override
            public void onError(int callId, String errorMessage) {
                System.out.println("onError(" + callId + "): " + errorMessage);
                answered.add(callId);
            }
        });
        runLooper(() -> false, 1000);

        int callId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            int id = ++callId;
            System.out.println("callNativeAsyncMethod(" + id + "): " + line);
            bridge.callNativeAsyncMethod(id, line);
            runLooper(() -> answered.contains(id), 5000);
            runLooper(() -> false, 500);
        }
    }

    /** Runs the main looper until the condition holds or the time is up, printing Unity's messages. */
    private void runLooper(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (; printedMessages < UnityPlayer.sentMessages.size(); printedMessages++) {
                String[] message = UnityPlayer.sentMessages.get(printedMessages);
                System.out.println("UnitySendMessage(" + message[0] + ", " + message[1] + "): " + message[2]);
            }
            Thread.sleep(5);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
