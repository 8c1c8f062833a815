/*
 * Checks the Google and Facebook sign-in paths of the Unity activity and the JSON messages each
 * outcome sends to Unity. Google answers come from a lambda CredentialManager that is put into the
 * activity's private field by reflection. Facebook results go straight into the callback that
 * UnityHost captured. Each outcome is read from the last UnityPlayer.sentMessages entry, or from
 * all the messages joined, after waiting for the asynchronous Firebase step or idling the main
 * looper.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.zenbevio.bridge.UnityHost;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private UnityHost host;
    /**
     * The callback the activity registered for Facebook login, taken from the host so that tests
     * can feed it results directly.
     */
    private FacebookCallback<LoginResult> facebookCallback;
    /**
     * Counts every answer the fake credential service has given during the test, so each sign-in
     * waits for its own answer.
     */
    private final AtomicInteger answered = new AtomicInteger();

    @Before
    public void setUp() {
        host = UnityHost.start();
        facebookCallback = host.facebookCallback;
    }

    private static JSONObject lastMessage() throws Exception {
        // Each sent message is an array whose third element is the JSON payload.
        return new JSONObject(UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1)[2]);
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void googleSignInSendsTheFirebaseUid() throws Exception {
        // The call replies at once, while the Firebase sign-in finishes later.
        assertEquals("ok:Google Sign-In initiated.", host.call(1, "{\"Func\":\"GoogleSignIn\"}"));
        // Waits until the message appears, because the Firebase step completes asynchronously.
        UnityHost.awaitTrue(() -> UnityHost.messages().contains("GetGoogleIsUserLoggedIn"));
        JSONObject message = lastMessage();
        assertEquals("true", message.getString("ReceiveGoogleIsUserLoggedIn"));
        assertEquals(uid(), message.getString("openId"));
        // A successful sign-in sends exactly one message.
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void facebookSignInSendsTheFirebaseUid() throws Exception {
        assertEquals("ok:Facebook Sign-In initiated.", host.call(2, "{\"Func\":\"FacebookSignIn\"}"));
        UnityHost.awaitTrue(() -> UnityHost.messages().contains("GetFacebookIsUserLoggedIn"));
        JSONObject message = lastMessage();
        assertEquals("true", message.getString("ReceiveFacebookIsUserLoggedIn"));
        assertEquals(uid(), message.getString("openId"));
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    /** A credential service that answers with the given credential or error, then counts the answer. */
    private String googleSignInAnsweredWith(Object answer) {
        // Clears earlier messages so that the returned text holds only this answer's messages.
        UnityPlayer.sentMessages.clear();
        // Takes a snapshot of the counter so that the wait below ends on this answer and not on an
        // earlier one.
        int before = answered.get();
        // Answers on the executor the activity supplies, and counts only after the callback has
        // returned.
        CredentialManager manager = (context, request, signal, executor, callback) -> executor.execute(() -> {
            if (answer instanceof Credential) {
                callback.onResult(new GetCredentialResponse((Credential) answer));
            } else {
                callback.onError((GetCredentialException) answer);
            }
            answered.incrementAndGet();
        });
        // Replaces the activity's private credentialManager by reflection before the login starts.
        UnityHost.setField(UnityPlayerActivity.class, host.activity, "credentialManager", manager);
        host.activity.loginToGoogle();
        UnityHost.awaitTrue(() -> answered.get() > before);
        // Runs the message sends that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityHost.messages().trim();
    }

    @Test
    public void googleSignInCancelErrorAndFailure() throws Exception {
        // A cancel message leads to GoogleCancelSignIn.
        assertEquals("{\"Func\":\"GoogleCancelSignIn\"}",
                googleSignInAnsweredWith(new GetCredentialException("CANCELLED", "User cancelled the selector")));
        // Only "cancel" in the message makes a cancel; other and missing messages are errors.
        assertEquals("{\"Func\":\"GoogleErrorlSignIn\"}",
                googleSignInAnsweredWith(new GetCredentialException("NO_CREDENTIAL", "No credentials available.")));
        // A null message also counts as an error.
        assertEquals("{\"Func\":\"GoogleErrorlSignIn\"}",
                googleSignInAnsweredWith(new GetCredentialException("UNKNOWN", null)));
        // A credential that is not a custom one is an error; a custom one of another type sends nothing.
        assertEquals("{\"Func\":\"GoogleErrorlSignIn\"}",
                googleSignInAnsweredWith(new Credential("password", new Bundle()) { }));
        // A custom credential of an unknown type sends no message at all.
        assertEquals("", googleSignInAnsweredWith(new CustomCredential("other.type", new Bundle())));

        // Firebase refuses a Google credential without a token: fail with an empty openId.
        Bundle data = new Bundle();
        data.putString("idToken", "");
        // A Google ID token credential with an empty idToken reaches Firebase and fails.
        JSONObject message = new JSONObject(googleSignInAnsweredWith(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
        assertEquals("GetGoogleIsUserLoggedIn", message.getString("Func"));
        assertEquals("fail", message.getString("ReceiveGoogleIsUserLoggedIn"));
        assertEquals("", message.getString("openId"));
    }

    @Test
    public void facebookCancelErrorExpiredAndFailure() throws Exception {
        // Cancel and error each send one message at once, in call order.
        facebookCallback.onCancel();
        facebookCallback.onError(new FacebookException("network"));
        assertEquals("{\"Func\":\"FacebookCancelSignIn\"}\n{\"Func\":\"FacebookErrorSignIn\"}\n", UnityHost.messages());

        UnityPlayer.sentMessages.clear();
        // A token that expired a second ago is dropped before Firebase: nothing is sent and nobody
        // is signed in.
        Date past = new Date(System.currentTimeMillis() - 1000);
        facebookCallback.onSuccess(new LoginResult(
                new AccessToken("old-token", "app", "42", Collections.singleton("email"), past)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        // A token that is still valid but empty fails in Firebase, so the reply reports "fail"
        // with an empty openId.
        Date future = new Date(System.currentTimeMillis() + 60_000);
        facebookCallback.onSuccess(new LoginResult(
                new AccessToken("", "app", "42", Collections.singleton("email"), future)));
        // Waits for the asynchronous Firebase failure to send its message.
        UnityHost.awaitTrue(() -> !UnityPlayer.sentMessages.isEmpty());
        JSONObject message = lastMessage();
        assertEquals("GetFacebookIsUserLoggedIn", message.getString("Func"));
        assertEquals("fail", message.getString("ReceiveFacebookIsUserLoggedIn"));
        assertEquals("", message.getString("openId"));
    }
}
