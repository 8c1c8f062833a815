/*
 * Stand-in for the Unity engine's player view (the engine cannot be had here). It is a plain
 * FrameLayout that takes the lifecycle calls the activity makes and does nothing with them.
 * UnitySendMessage delivers by logging each message and keeping it in sentMessages, so a run can
 * read what the plug-in sent to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Each entry is {gameObject, methodName, message}, in the order sent. */
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + methodName + ": " + message);
        sentMessages.add(new String[]{gameObject, methodName, message});
    }

    public void newIntent(Intent intent) {
    }

    public void destroy() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        return false;
    }
}
