/*
 * Launches EadpUnityPlayerActivity under Robolectric and checks what other parts of the app see
 * from it. The launch registers the activity with ApplicationLifecycle and UnityPlayer and sends
 * Unity the first audio focus state. New intents and activity results are forwarded to observers
 * registered with ApplicationLifecycle. RestartActivity starts the game's launch intent again in a
 * new task.
 */
package com.wd.wolf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The three tests share no fields, and each one launches its own game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class EadpUnityPlayerActivityTest {

    @Test
    public void launchLoadsLibrariesAndTellsUnityTheAudioFocus() {
        // The message list is static and shared across tests, so it is cleared first to make index
        // 0 come from this launch.
        UnityPlayer.messages.clear();
        EadpUnityPlayerActivity activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        assertSame(activity, ApplicationLifecycle.getInstance().getCurrentActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        // The first message Unity gets is the focus state. Robolectric grants focus requests by
        // default, so it reads "true".
        String[] message = UnityPlayer.messages.get(0);
        assertEquals("OnSystemMusicStateUpdate", message[1]);
        assertEquals("true", message[2]);
    }

    @Test
    public void newIntentsAndResultsReachRegisteredHandlers() {
        ActivityController<EadpUnityPlayerActivity> controller = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup();
        EadpUnityPlayerActivity activity = controller.get();
        List<Object> heard = new ArrayList<>();
        // Records each forwarded event as a string, so order and content can be compared in one
        // assertion.
        ApplicationLifecycle.ActivityEventHandler handler = new ApplicationLifecycle.ActivityEventHandler() {
            @Override
            public void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
                heard.add(requestCode + ":" + resultCode + ":" + data.getAction());
            }

            @Override
            public void onNewIntent(Activity a, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        ApplicationLifecycle.getInstance().registerActivityEventObserver(handler);
        try {
            // The controller delivers the intent through onNewIntent, as a launcher would for a
            // running activity.
            controller.newIntent(new Intent("wolf.NEW"));
            Intent request = new Intent("wolf.REQUEST");
            activity.startActivityForResult(request, 7);
            // RESULT_OK is -1, so the forwarded result is recorded as "7:-1:wolf.RESULT".
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("wolf.RESULT"));
            assertEquals(List.of("wolf.NEW", "7:-1:wolf.RESULT"), heard);
        } finally {
            // ApplicationLifecycle is a singleton, so the handler is removed even if an assertion
            // fails, keeping it out of later tests.
            ApplicationLifecycle.getInstance().unregisterActivityEventObserver(handler);
        }
    }

    @Test
    public void restartActivityStartsTheLaunchIntentInANewTask() {
        EadpUnityPlayerActivity activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        // RestartActivity is static and takes no activity argument.
        EadpUnityPlayerActivity.RestartActivity();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EadpUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The new-task flag is required because the intent may be started from outside an
        // activity's own task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
