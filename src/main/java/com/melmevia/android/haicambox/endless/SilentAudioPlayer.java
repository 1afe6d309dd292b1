/*
 * Keeps one looping MediaPlayer for the silence resource from AppController and starts it only
 * when the "silent_audio" preference is on. getInstance creates the single instance on first call
 * and keeps that first Context, and play and stop then toggle the same player.
 */
package com.melmevia.android.haicambox.endless;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.melmevia.android.haicambox.ui.AppController;

import java.io.IOException;

public class SilentAudioPlayer {

    private static SilentAudioPlayer instance;

    private Context context;

    private MediaPlayer player;

    private SilentAudioPlayer(Context context) {
        this.context = context;
        // MediaPlayer.create returns a player that is already prepared, or null on failure; with
        // null, play and stop do nothing.
        this.player = MediaPlayer.create(context, AppController.silenceRes);
        if (this.player != null) {
            this.player.setLooping(true);
        }
    }

    public static SilentAudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SilentAudioPlayer(context);
        }
        return instance;
    }

    public void play() {

        SharedPreferences prefs;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context ctx = context.getApplicationContext().createDeviceProtectedStorageContext();
            prefs = ctx.getSharedPreferences("haicambox-preferences", Context.MODE_PRIVATE);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        // Read on every play from the same store ServiceStatePrefs uses, so changing the setting
        // takes effect on the next play; the default is off.
        boolean silent_audio = prefs.getBoolean("silent_audio", false);
        if (!silent_audio) return;
        // The isPlaying check keeps a repeated play call from restarting playback.
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            // A stopped player must be prepared again before the next start.
            try {
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
