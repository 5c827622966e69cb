package com.cysario.smartactive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

import com.cysario.smartactive.ui.controls.StretchVideoView;
import com.cysario.smartactive.video.VideoContentProvider;

/**
 * Activity to play a video passed via the intent extras
 */
public class VideoPlayerActivity extends Activity {

    /**
     * Playback position kept at pause, so a resume goes on from there
     */
    private int position = 0;

    /**
     * Called on activity creation
     *
     * @param savedInstanceState the default object that allows restoring this activity state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view to activity_videoplayer layout
        setContentView(R.layout.activity_videoplayer);
    }

    /**
     * Called when the activity is resumed from the previous state
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Retrieve url from intent extras
            String url = extras.getString("url", "");
            // Retrieve the local flag from intent extras
            int local = extras.getInt("local", -1);

            // Proceed with local urls
            if (local > 0) {
                // Retrieve relative video path
                url = url.replace(".mp4", "");
                int id = getResources().getIdentifier("raw/" + url, "raw", getPackageName());

                // Define stretchable video view
                StretchVideoView mVideoView = (StretchVideoView) findViewById(R.id.videoView);
                // Set the video view Uri path, which must begin with 'android.resource://' prefix to allow loading the package
                mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + id));
                mVideoView.seekTo(position);
                // Set a MediaController instance
                mVideoView.setMediaController(new MediaController(this));
                // Start video
                mVideoView.start();
                // Set video size
                mVideoView.setVideoSize(720, 404);

            } else if (!url.isEmpty()) {
                // Define stretchable video view
                StretchVideoView mVideoView = (StretchVideoView) findViewById(R.id.videoView);
                // Set a MediaController instance
                mVideoView.setMediaController(new MediaController(this));
                // Set the video view Uri path
                mVideoView.setVideoURI(VideoContentProvider.buildVideoUri(url));
                mVideoView.seekTo(position);
                // Start video
                mVideoView.start();
                // Set video size
                mVideoView.setVideoSize(720, 404);
            }

            String title = extras.getString("title", "");
            // The title is set only when given and an action bar exists.
            if (!title.isEmpty() && getActionBar() != null) {
                getActionBar().setTitle(title);
            }
        }
    }

    /**
     * Called when the activity goes to the background
     */
    @Override
    public void onPause() {
        super.onPause();
        position = ((StretchVideoView) findViewById(R.id.videoView)).getCurrentPosition();
    }

    /**
     * Called when the activity is stopped
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
