/*
 * Stand-in for the Unity engine's lifecycle callback interface (the engine cannot be had here).
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
