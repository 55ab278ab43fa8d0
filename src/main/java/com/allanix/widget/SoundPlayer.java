/*
 * Plays a sound resource once, but only when the ring stream volume is above zero, and releases
 * the player when playback finishes.
 */
package com.allanix.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class SoundPlayer {
    // Context context - current context
    // int sound - id reference from R class
    public static void play(Context context, int sound) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);

        int volume = audioManager.getStreamVolume(
                AudioManager.STREAM_RING);

        // A ring volume of 0 skips playback entirely.
        if (volume > 0) {
            MediaPlayer mp = MediaPlayer.create(context, sound);

            // MediaPlayer.create returns null when the player cannot be created, and then nothing
            // plays.
            if (mp != null) {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        // Releasing on completion frees the player; the caller keeps no reference
                        // to it.
                        player.release();
                    }
                });
                mp.start();
            }
        }
    }
}
