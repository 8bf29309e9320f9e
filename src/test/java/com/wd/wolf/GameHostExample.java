package com.wd.wolf;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: Android (Robolectric here) starts the game activity as a launcher would.
 * Run with `mvn -B test -Dtest=GameHostExample`; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    @Test
    public void startTheGame() {
        EadpUnityPlayerActivity activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        for (String[] message : UnityPlayer.messages) {
            System.out.println("Unity received " + String.join(" | ", message));
        }
        System.out.println("ApplicationLifecycle holds the game activity: "
                + (ApplicationLifecycle.getInstance().getCurrentActivity() == activity));
    }
}
