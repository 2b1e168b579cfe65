/*
 * Lets the user trim a recorded video between two draggable handles, attach background music
 * clips, preview the cut and save it by mixing audio. Handle positions are screen x values, and
 * toVideoTime turns them into video milliseconds using bar geometry captured once in a pre-draw
 * listener. While playing, a handler polls the video until it reaches the end handle's time,
 * moving a play tag along the bar. Music selection, added clips, mix progress and mix completion
 * arrive as local broadcasts to one receiver, which shares progressPopup with the save button and
 * back-press handling. On completion the mixed file replaces the original, the record is saved and
 * rebroadcast, and a result screen opens.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.data.RecordManager;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screen.mixer.AudioMixer;
import com.zensavan.maker_screen.model.BgmInfo;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screen.ui.MusicAdapter;
import com.zensavan.maker_screen.ui.ProgressPopup;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_common.BgmPlayer;
import com.zensavan.maker_screentest.radiant_common.RecyclerDivider;

import java.io.File;
import java.util.List;

public class radiant_VideoEditActivity extends AppCompatActivity {
    private TextView nameText;
    private InterstitialAd interstitialAd;
    private ProgressDialog loadingDialog;
    private VideoView videoView;
    private ImageView playButton;
    private ImageView beginHandle;
    private ImageView endHandle;

    private ImageView progressBackground;
    private ImageView progressBarImage;
    private ImageView playTag;

    private Button previewButton;
    private Button saveButton;

    private BroadcastReceiver mixReceiver;

    /**
     * Bar bounds in the same x space as the handles, set in the pre-draw listener; they stay 0
     * until that first layout pass.
     */
    private int minBeginX;
    private int maxEndX;
    /**
     * Current handle x positions; they start at the bar bounds, so the default trim covers the
     * whole video.
     */
    private int beginPosition;
    private int endPosition;
    private int barWidth;
    /**
     * Minimum pixel distance between the begin and end handles, kept by both touch listeners.
     */
    private final int minGap = 100;
    private boolean seekedToBegin;

    private RecordInfo recordInfo;
    /**
     * Length in milliseconds, set in onPrepared; while it is 0, toVideoTime returns 0 for any x.
     */
    private long videoDuration;
    private BgmPlayer bgmPlayer;
    /**
     * Player handed over in onPrepared; the play button uses it to mute or unmute the video's own
     * sound.
     */
    private MediaPlayer mediaPlayer;
    private RecyclerView musicList;
    private MusicAdapter musicAdapter;
    private ProgressPopup progressPopup;
    private AudioMixer audioMixer;

    // Maps a screen x position on the progress bar to a time in the video.
    private int toVideoTime(int x) {
        // Example: minBeginX 40, barWidth 1000, duration 60000 ms, x 540 gives fraction 0.5 and a
        // time of 30000; an x left of the bar clamps to 0 and one past its end clamps to the full
        // duration.
        double fraction = (double)(x - minBeginX) / barWidth;
        if(fraction < 0) {
            fraction = 0;
        }
        else if(fraction > 1) {
            fraction = 1;
        }
        return (int)(videoDuration * fraction);
    }

    private void seekToPosition(int x) {
        videoView.seekTo(toVideoTime(x));
    }

    private void updateTagPosition() {
        ConstraintLayout.LayoutParams tagLayout = (ConstraintLayout.LayoutParams)playTag.getLayoutParams();
        // Example: at 15000 ms of 60000 with barWidth 1000, the tag's left margin becomes 250.
        tagLayout.leftMargin = (int)(((double)videoView.getCurrentPosition() / videoDuration) * barWidth);
        playTag.setLayoutParams(tagLayout);
    }

    /**
     * Rewinds to the begin handle's time, not to zero, so the next play starts at the trim start.
     * Called from the play button, the polling runnable, video completion and onStop.
     */
    private void stopPlayback() {
        videoView.pause();
        progressHandler.removeCallbacks(progressRunnable);
        videoView.seekTo(toVideoTime(beginPosition));
        stopBgm();
        playButton.setImageResource(R.mipmap.ic_play);
        playTag.setVisibility(View.INVISIBLE);
    }

    private void stopBgm() {
        if(bgmPlayer.isPlaying()) {
            bgmPlayer.stop();
        }
    }

    /**
     * Polls about 60 times a second and stops playback once the video passes the end handle's
     * time, so playback never runs past the trim.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(videoView.getCurrentPosition() >= toVideoTime(endPosition)) {
                stopPlayback();
            }
            else {
                // Reposts before moving the tag so polling goes on on every tick until
                // stopPlayback removes the callbacks.
                progressHandler.postDelayed(progressRunnable, 17);
                updateTagPosition();
            }
        }
    };

    /**
     * One receiver handles all five actions on the application's broadcast manager; it stays
     * registered until onDestroy.
     */
    private void registerMixReceiver() {
        mixReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();
                switch(action) {
                    case "com.eaglemobi.gamerecorder.selectemusic":
                        startActivity(new Intent(radiant_VideoEditActivity.this, radiant_MusicSelectActivity.class));
                        break;
                    case "com.eaglemobi.gamerecorder.addbgm":
                        BgmInfo bgm = new BgmInfo();
                        bgm.artist = intent.getStringExtra("artist");
                        // Missing numeric extras default to 0.
                        bgm.duration = intent.getIntExtra("duration", 0);
                        bgm.id = intent.getIntExtra("id", 0);
                        bgm.name = intent.getStringExtra("name");
                        bgm.path = intent.getStringExtra("path");
                        musicAdapter.addMusic(bgm);
                        break;
                    case "com.eaglemobi.gamerecorder.updatemixprogress":
                        // Progress updates are dropped once the popup reference has been cleared.
                        int progress = intent.getIntExtra("progress", 0);
                        if(progressPopup != null) {
                            progressPopup.setProgress(progress);
                        }
                        break;
                    case "com.eaglemobi.gamerecorder.completemix":
                        // dstPath is the mixed output; renaming it onto srcPath replaces the
                        // original recording, and its parent folder is removed afterwards, which
                        // File.delete only does when that folder is empty.
                        String srcPath = intent.getStringExtra("srcPath");
                        File dstFile = new File(intent.getStringExtra("dstPath"));
                        File srcFile = new File(srcPath);
                        File tempDir = dstFile.getParentFile();
                        dstFile.renameTo(srcFile);
                        if(tempDir.exists()) {
                            tempDir.delete();
                        }
                        // The record's modified time is refreshed, marked, stored and broadcast so
                        // other screens listening for record updates can refresh.
                        recordInfo.modifiedTime = System.currentTimeMillis();
                        RecordManager.getInstance().markUpdated(recordInfo.id);
                        RecordStore.getInstance().save(recordInfo);
                        Intent recordUpdated = new Intent("com.eaglemobi.gamerecorder.recordupdated");
                        recordInfo.writeToIntent(recordUpdated);
                        radiant_MainApplication.getBroadcastManager().sendBroadcast(recordUpdated);
                        // This assumes progressPopup is still set when the completion arrives. A
                        // back double-press or a "removemixprogress" broadcast nulls it first.
                        progressPopup.dismiss();
                        progressPopup = null;
                        // The title goes over as a string resource id, not as text.
                        Intent result = new Intent(radiant_VideoEditActivity.this, radiant_ResultActivity.class);
                        result.putExtra("title",R.string.title_save_complete);
                        startActivity(result);
                        // Finishing here means going back from the result screen does not return
                        // to this editor.
                        finish();
                        break;
                    case "com.eaglemobi.gamerecorder.removemixprogress":
                        // Only clears the reference; the popup itself is not dismissed here.
                        progressPopup = null;
                        break;
                }
            }

        };

        // Every action handled in the switch must be added here, or it is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eaglemobi.gamerecorder.selectemusic");
        intentFilter.addAction("com.eaglemobi.gamerecorder.addbgm");
        intentFilter.addAction("com.eaglemobi.gamerecorder.updatemixprogress");
        intentFilter.addAction("com.eaglemobi.gamerecorder.completemix");
        intentFilter.addAction("com.eaglemobi.gamerecorder.removemixprogress");


        radiant_MainApplication.getBroadcastManager().registerReceiver(mixReceiver, intentFilter);
    }

    private void setupMusicList() {
        musicList = findViewById(R.id.ave_list_music);
        musicList.setLayoutManager(new LinearLayoutManager(this));
        musicAdapter = new MusicAdapter();
        musicList.setAdapter(musicAdapter);
        musicList.addItemDecoration(new RecyclerDivider(this, 0, 1, R.color.colorDivider));
    }

    /**
     * Created with the activity, so its callbacks run on the main thread and may touch views.
     */
    private Handler progressHandler = new Handler();
    /**
     * Time of the last back press that showed the cancel tip, used for the one-second double-press
     * window.
     */
    private long lastBackPressTime = 0;

    private void loadInterstitialAd() {
        // The ad unit id comes from a string resource; the listener then decides when the loading
        // dialog closes.
        interstitialAd = new InterstitialAd(this, getString(R.string.fbvideoedit));

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("tk", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 2000L);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Shows the ad only if it is still held and reports itself loaded, closing the
                // loading dialog first.
                if (radiant_VideoEditActivity.this.interstitialAd != null && radiant_VideoEditActivity.this.interstitialAd.isAdLoaded()) {
                    loadingDialog.dismiss();
                    radiant_VideoEditActivity.this.interstitialAd.show();

                }

            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }
    @Override
    public void onBackPressed() {
        // While a mix runs, back never leaves the screen: a second press within 1000 ms cancels
        // the mixer and drops the popup. Example: presses at 0 and 600 ms cancel; a press at 1500
        // ms only shows the tip again and restarts the window.
        if(progressPopup != null) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < 1000 ) {
                progressPopup.dismiss();
                progressPopup = null;
                audioMixer.cancel();
                audioMixer = null;
            }
            else {
                lastBackPressTime = now;
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.tips_double_canel), Toast.LENGTH_LONG).show();
            }
        }
        else {
        // With no mix in progress, back behaves normally.
        super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_video_edit);
        ActionBar actionBar = getSupportActionBar();
        loadingDialog = new ProgressDialog(this, R.style.FbAdDialogStyle);
        loadingDialog.setMessage("Loading Ads..");

        loadingDialog.show();

        // The loading dialog is closed after 5000 ms whatever the ad does.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadingDialog.dismiss();
            }
        }, 5000L);
        loadInterstitialAd();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        nameText = findViewById(R.id.vea_txt_name);
        videoView = findViewById(R.id.vea_video);
        // Paired with unregisterActivity in onDestroy.
        radiant_MainApplication.registerActivity(this);
        FrameLayout layout = findViewById(R.id.vea_lay_video);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)layout.getLayoutParams();
        // The video frame height is displayWidth times 9/16. Example: 1080 gives 607, using
        // integer division after the multiply.
        layoutParams.height = radiant_MainApplication.displayWidth * 9/16;
        layout.setLayoutParams(layoutParams);
        playButton = findViewById(R.id.vea_img_play);
        beginHandle = findViewById(R.id.vea_img_begin);
        endHandle = findViewById(R.id.vea_img_end);
        progressBackground = findViewById(R.id.vea_img_prog_bg);
        progressBarImage = findViewById(R.id.vea_img_poog_bar);
        previewButton = findViewById(R.id.ave_btn_preview);
        saveButton = findViewById(R.id.ave_btn_save);
        playTag = findViewById(R.id.vea_img_play_tag);

        // Every later step uses this record's path: the title text, the video source, preview and
        // mixing.
        recordInfo = RecordInfo.fromIntent(getIntent());
        nameText.setText(FileNameUtil.getDisplayName(recordInfo.path));
        videoView.setVideoPath(recordInfo.path);

        bgmPlayer = new BgmPlayer();
        // Duration and player are only available once the video is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                videoDuration = videoView.getDuration();
                mediaPlayer = player;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(videoView.isPlaying()) {
                    stopPlayback();
                }
                else {
                    videoView.start();
                    // With more than one item in the music list, the video's own sound is muted
                    // and the clips play through bgmPlayer; otherwise the video plays at full
                    // volume.
                    if(musicAdapter.getItemCount() > 1) {
                        mediaPlayer.setVolume(0, 0);
                        bgmPlayer.setPlayList(musicAdapter.getPlayList());
                        bgmPlayer.play();
                    }
                    else {
                        mediaPlayer.setVolume(1, 1);
                    }
                    // The first progress check runs 50 ms after starting, then the runnable
                    // reschedules itself.
                    progressHandler.postDelayed(progressRunnable, 50);
                    playTag.setVisibility(View.VISIBLE);
                    updateTagPosition();
                    playButton.setImageResource(R.mipmap.ic_stop2);
                }
            }
        });

        seekedToBegin = false;
        // Once the first frame is rendered, pause and show a frame near the start.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if(!seekedToBegin) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        videoView.pause();
                        // Seeks to 100 ms so a real frame is shown rather than a blank view.
                        videoView.seekTo(100);
                        seekedToBegin = true;
                    }
                }
                // Returning false leaves the info event unconsumed.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlayback();
            }
        });
        // Starting playback produces the rendering-start event that the info listener waits for to
        // pause on a first frame.
        videoView.start();

        beginHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only moves reposition the handle; returning true for every event, including the
                // initial down, keeps the move events coming.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) beginHandle.getLayoutParams();
                    int x = (int) event.getRawX();
                    // Example: endPosition 900, finger at 850, gives x = 800, keeping the
                    // 100-pixel gap; a finger left of the bar snaps to minBeginX.
                    if (x > endPosition - minGap) {
                        x = endPosition - minGap;
                    }
                    else if (x < minBeginX) {
                        x = minBeginX;
                    }
                    // Seeking while dragging shows the frame at the new trim start.
                    seekToPosition(x);
                    beginPosition = x;
                    // The handle's left margin is its offset from the bar's left edge.
                    layoutParams.leftMargin = x - minBeginX;
                    beginHandle.setLayoutParams(layoutParams);
                }
                return true;
            }
        });

        endHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) endHandle.getLayoutParams();
                    int x = (int) event.getRawX();
                    // Example: beginPosition 200, finger at 250, gives x = 300; a finger past the
                    // bar's right end snaps to maxEndX.
                    if (x < beginPosition + minGap) {
                        x = beginPosition + minGap;
                    }
                    else if (x > maxEndX) {
                        x = maxEndX;
                    }
                    seekToPosition(x);
                    endPosition = x;
                    // The end handle is placed by its distance back from the bar's right end.
                    layoutParams.rightMargin = maxEndX - x;
                    endHandle.setLayoutParams(layoutParams);
                }
                return true;
            }
        });

        // Runs once, after layout but before the first draw, when the bar has real sizes; the
        // listener removes itself and returns false, cancelling that drawing pass.
        progressBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                progressBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                barWidth = progressBackground.getWidth();
                minBeginX = progressBackground.getLeft();
                maxEndX = progressBarImage.getRight();
                beginPosition = minBeginX;
                endPosition = maxEndX;
                return false;
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(radiant_VideoEditActivity.this, radiant_VideoPreviewActivity.class);
                intent.putExtra("videoPath", recordInfo.path);
                // Trim times are worked out at click time from the current handle positions.
                intent.putExtra("videoBegin", toVideoTime(beginPosition));
                intent.putExtra("videoEnd", toVideoTime(endPosition));
                List<BgmInfo> list = musicAdapter.getMusicList();
                // The clip list is copied to an array so it can be put in a bundle as a parcelable
                // array.
                BgmInfo[] audioArray = list.toArray(new BgmInfo[list.size()]);
                // The clips go on the intent only when there are any.
                if(list.size() > 0) {
                    Bundle extras = new Bundle();
                    extras.putParcelableArray("audioList", audioArray);
                    intent.putExtras(extras);
                }
                startActivity(intent);

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new mix starts only when no popup exists; the reference is cleared on
                // completion, on double-back cancel or by the remove broadcast.
                if(progressPopup == null) {
                    progressPopup = new ProgressPopup(radiant_VideoEditActivity.this, nameText);
                    progressPopup.show();
                    audioMixer = new AudioMixer();
                    // Mix progress and completion come back through the broadcast receiver, not
                    // through a return value.
                    audioMixer.startMix(recordInfo.path, toVideoTime(beginPosition), toVideoTime(endPosition), musicAdapter.getMusicList());
                }
            }
        });

        // The adapter is created here, after the listeners that use it, which only run on later
        // user actions or broadcasts.
        setupMusicList();
        registerMixReceiver();
        // Keeps the display awake for as long as this window is shown, including during a mix.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops broadcasts from reaching a destroyed activity.
        radiant_MainApplication.getBroadcastManager().unregisterReceiver(mixReceiver);
        radiant_MainApplication.unregisterActivity(this);
        loadingDialog.dismiss();
        interstitialAd.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow finishes the screen, yet the method returns true for every item.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only stops the music; the video is stopped and rewound in onStop.
        stopBgm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }
}
