/*
 * Hosts the Unity player as the activity's content view and bridges platform services to the game:
 * Facebook and Google sign-in through Firebase, rewarded and interstitial ads, in-app update
 * prompts, and notification launches and permission results. Public methods such as loginToGoogle,
 * handWatchVideo and configureInAppUpdateTexts start the work. Every message sent from here goes
 * back through sendDictionaryToUnity as a flat map turned into JSON, and its Func key names the
 * event. Both sign-in paths end in Firebase signInWithCredential and then updateUI. Notification
 * messages are posted with a delay and re-posted while the send reports failure, and lifecycle,
 * input and memory callbacks are forwarded to the player.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.zenbevio.bridge.InAppUpdateManager;
import com.zenbevio.bridge.InterstitialAdManager;
import com.zenbevio.bridge.LocalNotificationScheduler;
import com.zenbevio.bridge.NotificationBridge;
import com.zenbevio.bridge.RewardAdManager;
import com.zenbevio.bridge.SignatureVerifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements IUnityPlayerLifecycleEvents so the player can call back here when it unloads or
 * quits.
 */
public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {

    protected UnityPlayer mUnityPlayer;
    /**
     * Created in onCreate and used only by loginToGoogle; the Google flow needs it to show the
     * account picker tied to this activity.
     */
    private CredentialManager credentialManager;
    /**
     * Static, so it is shared by every instance of this activity and outlives each one; it runs
     * the credential callbacks off the main thread.
     */
    private static final Executor credentialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Routes Facebook login activity results, forwarded from onActivityResult, to the callback
     * that is registered in onCreate.
     */
    private CallbackManager mCallbackManager;

    private InAppUpdateManager inAppUpdateManager;
    /**
     * Public static and replaced on each onCreate, so handWatchVideo always uses the instance from
     * the most recent creation.
     */
    public static RewardAdManager rewardAdManager;
    public static InterstitialAdManager interstitialAdManager;
    /**
     * Holds the permission state seen at the last check, so onResume can detect a change from
     * denied to granted made outside the app.
     */
    private boolean mLastNotificationPermissionState = false;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView and before the player is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // When verification fails, onCreate returns here, before the player, the login managers or
        // the ad managers are set up.
        if (!SignatureVerifier.verifyOrExit(this)) {
            return;
        }
        // The possibly rewritten arguments are stored back into the launch intent, so the intent
        // holds them by the time the player is built on the next lines.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);
        mUnityPlayer  = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Taken as the baseline here, so a permission that is already granted at launch does not
        // send OnNotificationPermissionResult from the first onResume.
        mLastNotificationPermissionState = LocalNotificationScheduler.hasNotificationPermission(this);
        Log.i("MyTAG", "Initial Notification Permission State: " + mLastNotificationPermissionState);
        credentialManager = CredentialManager.create(this);
        mCallbackManager = CallbackManager.Factory.create();
        // Only registers the callbacks. They fire after loginToFacebook runs and the login
        // screen's result comes back through onActivityResult to mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("MyTAG", "Facebook login success");
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d("MyTAG", "Facebook login canceled.");
                Map<String, Object> message = new HashMap<>();
                message.put("Func", "FacebookCancelSignIn");
                sendDictionaryToUnity(message);
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("MyTAG", "Facebook login error", error);
                Map<String, Object> message = new HashMap<>();
                message.put("Func", "FacebookErrorSignIn");
                sendDictionaryToUnity(message);
            }
        });
        rewardAdManager = new RewardAdManager();
        interstitialAdManager = new InterstitialAdManager();
        inAppUpdateManager = new InAppUpdateManager(this);
        // true marks a cold start: a notification tap that launched the activity gets longer and
        // more retries than one delivered later through onNewIntent.
        checkNotificationIntent(getIntent(), true);

    }
    /**
     * Relies on rewardAdManager having been created in onCreate; callId is passed through
     * unchanged so the ad manager can tag its reply.
     */
    public  void handWatchVideo(int callId, String placement)
    {
        rewardAdManager.showRewardAd(callId, placement);
    }
    public void handShowInterstitialAd(int callId)
    {
        interstitialAdManager.show(callId);
    }

    /**
     * Sets the texts for both the required-update and update-complete dialogs and records the two
     * flags that onResume checks before resuming an update. The manager is created here if
     * onCreate has not created one. The startup check runs only when enableUpdateCheck is true;
     * with false the texts are still stored but nothing is checked.
     */
    public void configureInAppUpdateTexts(
            String requiredUpdateTitle,
            String requiredUpdateMessage,
            String requiredUpdatePositiveButton,
            String requiredUpdateNegativeButton,
            String completeUpdateTitle,
            String completeUpdateMessage,
            String completeUpdatePositiveButton,
            String completeUpdateNegativeButton,
            boolean enableUpdateCheck) {
        if (inAppUpdateManager == null) inAppUpdateManager = new InAppUpdateManager(this);
        inAppUpdateManager.setDialogTexts(
                requiredUpdateTitle,
                requiredUpdateMessage,
                requiredUpdatePositiveButton,
                requiredUpdateNegativeButton,
                completeUpdateTitle,
                completeUpdateMessage,
                completeUpdatePositiveButton,
                completeUpdateNegativeButton
        );
        inAppUpdateConfiguredFromUnity = true;
        inAppUpdateCheckEnabledFromUnity = enableUpdateCheck;

        if (enableUpdateCheck) {
            inAppUpdateManager.checkForUpdateOnStartup();
        }
    }
    /**
     * Asks for the public_profile and email read permissions; the outcome arrives in the callbacks
     * registered in onCreate.
     */
    public void loginToFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }
    /**
     * Does nothing when no Facebook token is cached. Otherwise it logs the token's app and user
     * ids and sends an asynchronous Graph request for the current user's id, name and email. The
     * response and any error are only logged, and nothing is sent to Unity.
     */
    private void checkFacebookAppStatus() {
        // 检查是否已经登录
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            Log.e("MyTAG", "TokenString: present");
            // 使用访问令牌检查登录状态
            Log.d("MyTAG", "当前 Facebook 应用 ID: " + accessToken.getApplicationId());
            Log.d("MyTAG", "当前用户 ID: " + accessToken.getUserId());

            // 使用 GraphRequest 验证访问令牌
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");  // 请求所需的字段

            GraphRequest request = new GraphRequest(
                    accessToken,
                    "me",
                    parameters,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            Log.d("MyTAG", "Facebook Graph API 响应: " + response.toString());
                            if (response.getError() != null) {
                                Log.e("MyTAG", "Graph API 错误: " + response.getError().toString());
                            }
                        }
                    }
            );
            request.executeAsync();
        }
    }
    /**
     * An expired token stops the flow here, and no message is sent to Unity for that case.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        if (token.isExpired()) {
            Log.e("MyTAG", "Facebook token is expired!");
            return;
        }
        // The Facebook token is exchanged for a Firebase credential, so the uid reported later is
        // the Firebase user id, not the Facebook user id.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        // Passing the activity scopes the listener to it, so the listener runs on the main thread
        // and is dropped when the activity stops.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Log.d("MyTAG", "signInWithCredential:success");
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        updateUI(user);
                    } else {
                        Log.w("MyTAG", "signInWithCredential:failure", task.getException());
                        if (task.getException() != null) {
                            Log.e("MyTAG", "Error details: " + task.getException().getMessage());
                            Log.e("MyTAG", "Error cause: " + task.getException().getCause());
                        }
                        Map<String, Object> message = new HashMap<>();
                        message.put("Func", "GetFacebookIsUserLoggedIn");
                        message.put("ReceiveFacebookIsUserLoggedIn","fail");
                        message.put("openId","");
                        sendDictionaryToUnity(message);
                    }
                });
    }
    /**
     * Auto-select is on and the account list is not limited to already-authorized accounts, so a
     * new user can pick any Google account and a single returning account may be chosen without a
     * prompt. The server client id is the one the returned ID token is issued for, and Firebase
     * needs that token.
     */
    public void loginToGoogle() {
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setAutoSelectEnabled(true)
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();
        // The result callbacks run on one single-thread executor that every login shares, not the
        // main thread, so sendDictionaryToUnity is called from that thread.
        credentialManager.getCredentialAsync(this, request, new CancellationSignal(),
                credentialExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Log.w("MyTAG", "getCredentialAsync:" + request.getOrigin());
                        handleGoogleSignIn(result.getCredential());
                    }
                    @Override
                    public void onError(GetCredentialException e) {
                        Log.e("MyTAG", "Couldn't retrieve user's credentials: " + e.getLocalizedMessage());
                        Map<String, Object> message = new HashMap<>();
                        String errorMessage = e.getLocalizedMessage();
                        // The check is a case-sensitive substring test on the localized message. A
                        // message containing "cancel" sends GoogleCancelSignIn, and any other
                        // text, or a null message, sends GoogleErrorlSignIn.
                        if(errorMessage != null && errorMessage.contains("cancel"))
                        {
                            message.put("Func", "GoogleCancelSignIn");
                        }else {
                            message.put("Func","GoogleErrorlSignIn");
                        }
                        sendDictionaryToUnity(message);
                    }
                });
    }
    /**
     * Only a CustomCredential of the Google ID token type continues to Firebase. Any other
     * credential class sends GoogleErrorlSignIn. A CustomCredential of another type sends nothing.
     */
    private void handleGoogleSignIn(Credential credential) {
        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if (customCredential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                Log.e("MyTAG", "Google ID token received");
                Log.e("MyTAG", googleIdTokenCredential.getId() + " " + googleIdTokenCredential.getDisplayName());
                FirebaseAuth.getInstance().getCurrentUser();
                firebaseAuthWithGoogle(googleIdTokenCredential.getIdToken());
            }
        } else{
            Log.w("MyTAG", "Credential is not of type Google ID!");
            Map<String, Object> message = new HashMap<>();
            message.put("Func", "GoogleErrorlSignIn");
            sendDictionaryToUnity(message);
        }
    }

    /**
     * The access token argument is null because only the ID token is used to build the Firebase
     * credential.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Log.d("MyTAG", "signInWithCredential:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                        updateUI(user);
                    } else {
                        Log.w("MyTAG", "signInWithCredential:failure", task.getException());
                        Map<String, Object> message = new HashMap<>();
                        message.put("Func", "GetGoogleIsUserLoggedIn");
                        message.put("ReceiveGoogleIsUserLoggedIn","fail");
                        message.put("openId","");
                        sendDictionaryToUnity(message);
                    }
                });
    }

    /**
     * Walks the user's provider entries in order and sends one message for the first Facebook or
     * Google entry. The break stops a user linked to both providers from getting two messages. A
     * user with neither provider, or a null user, sends nothing.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {
            Log.e("MyTAG", "user " + user.getUid());
            for (UserInfo profile : user.getProviderData()) {
                String providerId = profile.getProviderId();
                if (FacebookAuthProvider.PROVIDER_ID.equals(providerId)) {
                    Map<String, Object> message = new HashMap<>();
                    message.put("Func", "GetFacebookIsUserLoggedIn");
                    message.put("ReceiveFacebookIsUserLoggedIn","true");
                    message.put("openId",user.getUid());
                    sendDictionaryToUnity(message);
                    break;
                } else if (GoogleAuthProvider.PROVIDER_ID.equals(providerId)) {
                    Map<String, Object> message = new HashMap<>();
                    message.put("Func", "GetGoogleIsUserLoggedIn");
                    message.put("ReceiveGoogleIsUserLoggedIn","true");
                    message.put("openId",user.getUid());
                    sendDictionaryToUnity(message);
                    break;
                }
            }
        } else {
            Log.e("MyTAG", "updateUI called with null user");
        }
    }

    /**
     * Moves the task to the background instead of finishing the activity, so the activity stays
     * alive after the player unloads.
     */
    @Override public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    @Override public void onUnityPlayerQuitted() {
    }

    /**
     * Every result goes to both the update manager and the Facebook callback manager, and each one
     * handles the request codes it owns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (inAppUpdateManager != null) {
            inAppUpdateManager.handleActivityResult(requestCode, resultCode, data);
        }
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent, so later calls to getIntent return this one instead of the
        // launch intent.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);

        // false marks the warm path, which checkNotificationIntent tries once after 100 ms.
        checkNotificationIntent(intent, false);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // The update manager is released before the player is destroyed, and super.onDestroy runs
        // last.
        if (inAppUpdateManager != null) inAppUpdateManager.destroy();
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.onStop();
    }

    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.onStart();
    }

    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.onPause();
    }

    /**
     * Both flags start false and are set only by configureInAppUpdateTexts, so onResume never
     * resumes an update before the game has configured one with checks enabled.
     */
    private boolean inAppUpdateConfiguredFromUnity = false;
    private boolean inAppUpdateCheckEnabledFromUnity = false;

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.onResume();

        // Resuming covers an update that was started earlier and is still pending when the user
        // returns to the app.
        if (inAppUpdateConfiguredFromUnity && inAppUpdateCheckEnabledFromUnity) {
            if (inAppUpdateManager != null) {
                inAppUpdateManager.resumeUpdateIfNeeded();
            }
        }
        boolean currentPermissionState = LocalNotificationScheduler.hasNotificationPermission(this);
        // Only a change from denied to granted sends a message. A change from granted to denied
        // just updates the stored state on the last line of this method.
        if (currentPermissionState && !mLastNotificationPermissionState) {
            Log.i("MyTAG", "Notification permission changed (Detected in onResume). Triggering callback.");

            Map<String, Object> params = new HashMap<>();
            params.put("Func", "OnNotificationPermissionResult");
            params.put("granted", true); // 既然是从 false 变成 true，肯定是 true

            // The no-argument Handler binds to the looper of the calling thread, here the main
            // thread, so every attempt runs on the main thread.
            Handler handler = new Handler();

            // retryCount is a field of this one Runnable, and re-posting this keeps the count. It
            // makes at most three attempts, at 500 ms, 2000 ms and 3500 ms after resume, and stops
            // at the first success.
            handler.postDelayed(new Runnable() {
                int retryCount = 0;
                @Override
                public void run() {
                    boolean success = sendDictionaryToUnity(params);

                    retryCount++;
                    Log.i("MyTAG", "Attempting to send OnNotificationPermissionResult via onResume (Attempt " + retryCount + "): " + success);

                    if (!success && retryCount < 3) {
                        handler.postDelayed(this, 1500);
                    }
                }
            }, 500);
        }
        mLastNotificationPermissionState = currentPermissionState;

    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)        { return mUnityPlayer.onKeyUp(keyCode, event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)      { return mUnityPlayer.onKeyDown(keyCode, event); }
    @Override public boolean onTouchEvent(MotionEvent event)             { return mUnityPlayer.onTouchEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)     { return mUnityPlayer.onGenericMotionEvent(event); }

    /**
     * Logs every permission with its grant state. A grantResults array shorter than permissions
     * counts the missing entries as denied, not as an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("MyTAG", "onRequestPermissionsResult: requestCode=" + requestCode);

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                String status = (grantResults.length > i && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        ? "GRANTED" : "DENIED";
                Log.i("MyTAG", "  > Permission: " + permissions[i] + " Status: " + status);
            }
        }

        // Only NotificationBridge's request code is reported to Unity, and only the first grant
        // result is read.
        if (requestCode == NotificationBridge.REQUEST_CODE_POST_NOTIFICATIONS) {
            // An empty grantResults, as for a cancelled request, counts as not granted, so Unity
            // still gets an answer with granted set to false.
            boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            Log.i("MyTAG", "Interpreted Notification Permission Result: " + granted);
            // 准备数据
            Map<String, Object> params = new HashMap<>();
            params.put("Func", "OnNotificationPermissionResult");
            params.put("granted", granted);

            Handler handler = new Handler();
            // Same schedule as in onResume: at most three sends, at 500, 2000 and 3500 ms, with
            // the outcome logged once attempts stop.
            handler.postDelayed(new Runnable() {
                int retryCount = 0;
                @Override
                public void run() {
                    // 调用发送方法
                    boolean success = sendDictionaryToUnity(params);
                    retryCount++;
                    Log.i("MyTAG", "Trying to send OnNotificationPermissionResult (Attempt " + retryCount + "): " + success);

                    if (!success && retryCount < 3) {
                        handler.postDelayed(this, 1500);
                    } else {
                        if (success) {
                            Log.i("MyTAG", "OnNotificationPermissionResult delivered successfully.");
                        } else {
                            Log.e("MyTAG", "Failed to deliver PermissionResult after 3 attempts.");
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Serializes the map into one JSON object and sends it to the OnMessageReceived method of the
     * PlatformModule object. For example, a map with Func set to OnNotificationPermissionResult
     * and granted set to true becomes {"Func":"OnNotificationPermissionResult","granted":true},
     * though key order may vary because the maps are HashMaps. The method returns false only when
     * the send throws, and the retry loops rely on that result.
     */
    public boolean sendDictionaryToUnity(Map<String, Object> dataMap) {
        // Boolean and int values stay JSON booleans and numbers instead of strings, so the game
        // must read granted, id and isColdStart with those types.
        JSONObject jsonObject = new JSONObject(dataMap);
        String message = jsonObject.toString();
        try {
            UnityPlayer.UnitySendMessage("PlatformModule", "OnMessageReceived", message);
            Log.e("MyTag", "sendDictionaryToUnity:" + message);
            return true;
        } catch (Exception e) {
            Log.e("UnityPlayerActivity", "Error sending message to Unity: " + e.getMessage());
            return false;
        }
    }

    /**
     * Every call logs all intent extras. A message is sent only when the boolean extra
     * fromNotification is true.
     */
    private void checkNotificationIntent(Intent intent, boolean isColdStart)
    {
        if (intent == null) {
            Log.w("MyTAG", "checkNotificationIntent: Intent is null");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.i("MyTAG", "Intent Extras Content:");
            for (String key : extras.keySet()) {
                Log.i("MyTAG", "  > " + key + " : " + extras.get(key));
            }
        }
        if (intent.getBooleanExtra("fromNotification", false))
        {
            Log.i("MyTAG", "Notification flag detected! isColdStart: " + isColdStart);

            // A missing id becomes 0, and missing title or content become empty strings, so the
            // message always has all five keys.
            int notificationId = intent.getIntExtra("notificationId", 0);
            String title = intent.getStringExtra("notificationTitle");
            String content = intent.getStringExtra("notificationContent");

            Map<String, Object> params = new HashMap<>();
            params.put("Func", "OnNotificationLaunch");
            params.put("id", notificationId);
            params.put("title", (title != null) ? title : "");
            params.put("content", (content != null) ? content : "");
            params.put("isColdStart", isColdStart);
            // A cold start makes up to 5 attempts, the first at 3000 ms and then every 2000 ms, at
            // 3, 5, 7, 9 and 11 s. A warm start makes one attempt at 100 ms.
            int maxRetries = isColdStart ? 5 : 1;
            int delay = isColdStart ? 3000 : 100;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                int retryCount = 0;

                @Override
                public void run() {
                    // 尝试发送
                    boolean success = sendDictionaryToUnity(params);

                    retryCount++;
                    Log.i("MyTAG", "Order to send OnNotificationLaunch (Attempt " + retryCount + "): " + success);

                    if (!success && retryCount < maxRetries) {
                        handler.postDelayed(this, 2000);
                    } else {
                        if (success) {
                            Log.i("MyTAG", "OnNotificationLaunch delivered successfully to Unity.");
                            // Clears the flag on this intent object only after a successful send,
                            // so a later check of the same object does not report the launch
                            // again. After a failed send the flag stays set.
                            intent.removeExtra("fromNotification");
                        } else {
                            Log.e("MyTAG", "Failed to deliver notification to Unity after " + maxRetries + " attempts.");
                        }
                    }
                }
            }, delay);

        }
        else
        {
            Log.d("MyTAG", "Intent does not contain fromNotification flag.");
        }
    }
    /**
     * Hook that subclasses can override to rewrite the player's command-line arguments. Here it
     * returns them unchanged, including null when the intent has no "unity" extra.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }
}
