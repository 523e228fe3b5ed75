/*
 * Follows the app's activities, which are the game's, so that LiveActivityService knows whether
 * the game is on screen: visible from an activity's resume until its pause, hidden before any
 * activity has been seen.
 */
package com.valrinix.unity.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class UnityActivityWatcher implements Application.ActivityLifecycleCallbacks {
    private static volatile boolean unityVisible = false;

    public static boolean isUnityVisible() {
        return unityVisible;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        unityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        unityVisible = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
