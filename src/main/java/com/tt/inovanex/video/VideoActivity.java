/*
 * Builds its only view in code: a full-screen VideoView with a MediaController attached, then
 * starts playing the URI that the caller passed in the intent.
 */
package com.tt.inovanex.video;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the extra "url_video" with media controls; back returns to the radio.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        MediaController controller = new MediaController(this);
        // Anchoring to the video view places the controls over the video when they are shown.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url_video")));
        videoView.start();
    }
}
