/*
 * Requests audio focus for game music and reports to Unity whether the game holds it. Unity
 * receives "true" or "false" on object "Game.AndroidStateInfoImpl", method
 * "OnSystemMusicStateUpdate", once right after the request and again on each focus change. A
 * single shared instance keeps the AudioManager from registerAudioStateListener, so
 * isSystemPlayingMusic gives a real answer only after registration.
 */
package com.evlalin.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class AudioStateListener {
    private AudioManager audioManager;

    /**
     * The holder class is initialized on the first getInstance call, so the JVM creates the single
     * instance then and only once.
     */
    private static class SingletonHolder {
        private static final AudioStateListener INSTANCE = new AudioStateListener();
    }

    private AudioStateListener() {
    }

    public static AudioStateListener getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int status) {
            // Every change other than AUDIOFOCUS_GAIN, including transient losses and ducking, is
            // reported as false.
            onMusicPlayingState(status == AudioManager.AUDIOFOCUS_GAIN);
        }
    };


    public void registerAudioStateListener(Activity activity) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int result;

        // From API 26 the request is built as an AudioFocusRequest. Because delayed gain is
        // accepted, the result can be AUDIOFOCUS_REQUEST_DELAYED, which reports false until the
        // listener later receives GAIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFocusRequest.Builder focusRequestBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
            focusRequestBuilder.setAudioAttributes(attributes).setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(onAudioFocusChangeListener);
            result = audioManager.requestAudioFocus(focusRequestBuilder.build());
        } else {
            result = audioManager.requestAudioFocus(onAudioFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // This sends the initial state without waiting for a focus callback.
        onMusicPlayingState(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    public boolean isSystemPlayingMusic() {
        // Returns false until registerAudioStateListener has run.
        if (audioManager == null)
            return false;
        return audioManager.isMusicActive();
    }

    private void onMusicPlayingState(boolean isPlaying) {
        UnityPlayer.UnitySendMessage("Game.AndroidStateInfoImpl", "OnSystemMusicStateUpdate", String.valueOf(isPlaying));
    }
}
