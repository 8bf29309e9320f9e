/*
 * Checks that AudioStateListener reports audio focus to Unity as OnSystemMusicStateUpdate messages
 * sent to Game.AndroidStateInfoImpl. The failed focus request and the transient loss each send
 * "false", and the later gain sends "true". A separate check shows that isSystemPlayingMusic
 * follows the audio manager's music-active flag rather than those focus messages.
 */
package com.evlalin.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;
import com.wd.wolf.EadpUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

/** Audio focus results and changes reach Unity. */
@RunWith(RobolectricTestRunner.class)
public class AudioStateListenerTest {

    @Test
    public void focusResultAndChangesReachUnity() {
        Activity activity = Robolectric.buildActivity(EadpUnityPlayerActivity.class).setup().get();
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        AudioStateListener listener = AudioStateListener.getInstance();
        // Forcing the request to fail means registration itself sends a message, which is the
        // first of the three checked below.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        UnityPlayer.messages.clear();
        listener.registerAudioStateListener(activity);
        // The test takes the listener that was passed in the focus request from the shadow, so it
        // can drive focus changes by hand.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(3, UnityPlayer.messages.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new String[]{"Game.AndroidStateInfoImpl", "OnSystemMusicStateUpdate", i < 2 ? "false" : "true"},
                    UnityPlayer.messages.get(i));
        }
        // The focus gain just sent does not make this true; only the audio manager's music-active
        // flag does.
        assertFalse(listener.isSystemPlayingMusic());
        audio.setIsMusicActive(true);
        assertTrue(listener.isSystemPlayingMusic());
    }
}
