/*
 * Launches the game activity in a JVM where its native libraries cannot load. The activity then
 * shows a "Notice" alert asking the player to reinstall, logs crash details containing
 * LifecycleSessionId to Crashlytics, and pauses the Unity player. Pressing OK opens the game's
 * Play Store page through a view intent.
 */
package com.wd.wolf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs in its own surefire execution, whose JVM lacks the native stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LibraryMissingTest {

    @Test
    public void missingLibraryShowsTheExitAlertAndPausesUnity() {
        EadpUnityPlayerActivity activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        // The alert is posted to the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("reinstall"));
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(FirebaseCrashlytics.getInstance().logs.get(0).contains("LifecycleSessionId"));
        // The player is held in a private field of UnityPlayerActivity, so getPlayer reads it by
        // reflection.
        assertTrue(((UnityPlayer) getPlayer(activity)).isPaused());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store intent is started from the button's handler, which needs the looper to run
        // first.
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ea.gp.wolf", store.getDataString());
    }

    /**
     * Any reflection failure is turned into an AssertionError, so a missing or renamed field shows
     * up as a test failure.
     */
    private static Object getPlayer(EadpUnityPlayerActivity activity) {
        try {
            java.lang.reflect.Field field = com.unity3d.player.UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
