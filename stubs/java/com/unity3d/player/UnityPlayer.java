// Stand-in for the Unity engine's player (the engine itself is not here). It keeps the current
// activity and every message the Java side sends to Unity's scripts, where a test or the example
// reads them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();
    private boolean paused;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }
}
