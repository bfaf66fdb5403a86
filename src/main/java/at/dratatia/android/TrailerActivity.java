package at.dratatia.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the trailer at the extra TRAILERURI over the whole screen, titled with the extra
 * TRAILERNAME, and closes when the video ends.
 */
public class TrailerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String name = getIntent().getStringExtra("TRAILERNAME");
        if (name != null) {
            setTitle(name);
        }

        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("TRAILERURI")));
        videoView.start();
    }
}
