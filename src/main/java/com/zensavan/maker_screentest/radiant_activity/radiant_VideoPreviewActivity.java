/*
 * Starts the video at a begin offset and runs a music list beside it through BgmPlayer. Both are
 * stopped together by stopPlayback, whether the video completes, the polled end position is
 * reached, or the screen pauses. onCreate reads the intent extras and sets the prepared and
 * completion listeners before it sets the path. endCheck runs on the shared Handler only when a
 * positive end was given. onPause removes endCheck, so no poll outlives the visible screen.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.model.BgmInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_common.BgmPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays videoPath from videoBegin to videoEnd (ms; 0 or none plays to the end). With an audioList
 * the video is muted and the list plays instead.
 */
public class radiant_VideoPreviewActivity extends AppCompatActivity {
    private VideoView videoView;
    /**
     * A single player holds the whole list; its isPlaying guard in stopPlayback covers no list and
     * a list that already ended.
     */
    private BgmPlayer bgmPlayer = new BgmPlayer();
    /**
     * The end of the window in ms. When it is 0, endCheck is never posted and only completion or
     * pausing stops playback.
     */
    private int videoEnd;
    private Handler handler = new Handler();

    /**
     * Pauses rather than stops the VideoView, so the view keeps its position. The music is stopped
     * only while it plays, because BgmPlayer.stop works only on a live player.
     */
    private void stopPlayback() {
        videoView.pause();
        if (bgmPlayer.isPlaying()) {
            bgmPlayer.stop();
        }
    }

    // polls the position and stops once it reaches videoEnd
    private Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (videoView.getCurrentPosition() >= videoEnd) {
                stopPlayback();
            } else {
                // Reposts itself every 17 ms until the position reaches videoEnd. A seek to end -
                // 1 keeps playing, and a seek to end stops both players on the next poll.
                handler.postDelayed(endCheck, 17);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_video_preview);
        radiant_MainApplication.registerActivity(this);
        videoView = findViewById(R.id.avp_video);
        videoEnd = getIntent().getIntExtra("videoEnd", 0);
        // A null array means no music. Each element is cast to BgmInfo, so a different Parcelable
        // type would throw ClassCastException.
        final Parcelable[] audioList = getIntent().getParcelableArrayExtra("audioList");
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (audioList != null) {
                    // Muting is done on prepare because the VideoView's MediaPlayer is only handed
                    // out there; with no list the video keeps its own sound.
                    player.setVolume(0, 0);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                stopPlayback();
            }
        });
        videoView.setVideoPath(getIntent().getStringExtra("videoPath"));
        // The seek comes before start, so playback begins at the begin offset. For example, a
        // 60000 ms video trimmed a quarter in starts at 15000.
        videoView.seekTo(getIntent().getIntExtra("videoBegin", 0));
        videoView.start();
        if (audioList != null) {
            List<String> paths = new ArrayList<>();
            for (Parcelable audio : audioList) {
                paths.add(((BgmInfo) audio).path);
            }
            bgmPlayer.setPlayList(paths);
            bgmPlayer.play();
        }
        if (videoEnd > 0) {
            handler.post(endCheck);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The poll is removed before stopping, so it doesn't keep posting for a paused screen.
        handler.removeCallbacks(endCheck);
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        radiant_MainApplication.unregisterActivity(this);
    }
}
