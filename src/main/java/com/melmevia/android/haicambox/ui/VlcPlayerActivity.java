/*
 * Landscape player screen that plays the "url" intent extra in a VlcPlayerView; it builds the
 * player in onStart and tears it down in onStop, so playback restarts whenever the activity
 * becomes visible again.
 */
package com.melmevia.android.haicambox.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.melmevia.android.haicambox.R;

public class VlcPlayerActivity extends Activity {

    VlcPlayerView videoView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vlc_playback);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        videoView = findViewById(R.id.vlc_video_view);
    }

    @Override
    public void onStart(){
        super.onStart();
        String url = getIntent().getStringExtra("url");
        // Passes this activity so the view can finish it after an early connection failure.
        videoView.startPlayback(this, url, true, true);
    }

    @Override
    protected void onStop() {
        videoView.stopPlayback();
        super.onStop();
    }
}
