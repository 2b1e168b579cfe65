/*
 * Tests the edit screen and AudioMixer with Robolectric's media shadows. TimedExtractor gives
 * samples of four bytes one second apart, with key frames on even samples. NotingMuxer logs each
 * written sample, and Songs answers media queries with one song row. Before each test a one-byte
 * recording is saved and tracks are registered for it and for a clip, and both codecs add one to
 * each byte, so clip bytes that pass through decode and encode come out two higher. Four tests
 * cover saving with picked music, trimming without music, canceling by back press, a clip without
 * audio, and the preview's window and music.
 */
package com.zensavan.maker_screentest.radiant_activity;

import static com.zensavan.maker_screentest.radiant_activity.ListScreens.cell;
import static com.zensavan.maker_screentest.radiant_activity.ListScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.zensavan.AppState;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screen.mixer.AudioMixer;
import com.zensavan.maker_screen.model.BgmInfo;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = {radiant_VideoEditActivityTest.TimedExtractor.class,
        radiant_VideoEditActivityTest.NotingMuxer.class})
public class radiant_VideoEditActivityTest {
    private static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final String CLIP = "/music/song.mp3";
    private RecordInfo record = new RecordInfo();

    /** Robolectric's extractor, read in samples of 4 bytes, one a second, a key frame every two */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * The sample index of the selected track. It resets on selectTrack, so each track's times
         * start from 0.
         */
        private int sample;

        @Implementation
        protected void selectTrack(int index) {
            sample = 0;
            super.selectTrack(index);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Reading through a four-byte buffer caps each sample at four bytes. Copying max(size,
            // 0) makes the end-of-stream result of -1 write nothing.
            ByteBuffer four = ByteBuffer.allocate(4);
            int size = super.readSampleData(four, 0);
            buffer.put(four.array(), 0, Math.max(size, 0));
            return size;
        }

        @Implementation
        protected boolean advance() {
            sample++;
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            // The time in microseconds is index times one second, so sample 3 is at 3000000 us.
            return sample * 1000000L;
        }

        @Implementation
        protected int getSampleFlags() {
            // Even samples are key frames: 0 s, 2 s, 4 s.
            return sample % 2 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        /** forward to the key frame at or before the time */
        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The target is timeUs / 2000000 * 2, which rounds down to an even sample. For
            // example, 3000000 us gives sample 2, the key frame at 2 s. The seek only moves
            // forward from the current sample.
            while (sample < timeUs / 2000000 * 2) {
                readSampleData(ByteBuffer.allocate(4), 0);
                advance();
            }
        }
    }

    /** Robolectric's muxer, noting each sample's track, time and flags */
    @Implements(MediaMuxer.class)
    public static class NotingMuxer extends ShadowMediaMuxer {
        /**
         * The list is synchronized because the mixer writes from a worker thread while the test
         * reads it. Entries read "track time flags", and the list is static, so it is cleared
         * before each test.
         */
        static final List<String> samples = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset,
                                                    int size, long timeUs, int flags) {
            samples.add(track + " " + timeUs + " " + flags);
            // The call is forwarded so the bytes still reach the output file.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    /** MediaStore's audio: one song */
    public static class Songs extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // The values follow the requested column order. 7 is the row id that performItemClick
            // passes below.
            cursor.addRow(new Object[]{7, "Song", "Band", 3000, CLIP});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    // Builds count bytes rising from first, then appends the extra values; bytes(8, 2, 108) is {8,
    // 9, 108}.
    private static byte[] bytes(int first, int count, int... then) {
        byte[] bytes = new byte[count + then.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i < count ? first + i : then[i - count]);
        }
        return bytes;
    }

    private static CodecConfig plusOne() {
        // Both buffers are 512 bytes and every byte is incremented, so a decode followed by an
        // encode turns 200 into 202.
        return new CodecConfig(512, 512, (in, out) -> {
            while (in.hasRemaining()) out.put((byte) (in.get() + 1));
        });
    }

    @Before
    public void addRecording() throws Exception {
        record.path = FileNameUtil.getVideoDir() + "rec.mp4";
        record.date = 1;
        // The file holds just the byte 9, so an untouched recording can be told from a rewritten
        // one.
        Files.write(Paths.get(record.path), new byte[]{9});
        RecordStore.getInstance().save(record);
        // audio samples 100..123, then video samples 0..23, four bytes a second; a clip 200..211
        NotingMuxer.samples.clear();
        DataSource source = DataSource.toDataSource(record.path);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // A 6 s duration matches six four-byte samples one second apart.
        video.setLong(MediaFormat.KEY_DURATION, 6000000);
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(AAC, 44100, 2), bytes(100, 24));
        // The audio track is added first and is track 0; the video is track 1.
        ShadowMediaExtractor.addTrack(source, video, bytes(0, 24));
        // The clip has 12 bytes, three samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(CLIP), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), bytes(200, 12));
        ShadowMediaCodec.addDecoder("audio/mpeg", plusOne());
        ShadowMediaCodec.addEncoder(AAC, plusOne());
    }

    @After
    public void tearDown() {
        AppState.reset();
    }

    // Takes the activity that from started and builds it with that intent, after checking its
    // class.
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private radiant_VideoEditActivity edit() {
        Intent intent = new Intent();
        record.writeToIntent(intent);
        return Robolectric.buildActivity(radiant_VideoEditActivity.class, intent).setup().get();
    }

    private static void addMusic() {
        // Adds the clip by local broadcast, then idles the main looper so receivers run before the
        // test continues.
        Intent music = new Intent("com.eaglemobi.gamerecorder.addbgm").putExtra("name", "Song").putExtra("path", CLIP);
        radiant_MainApplication.getBroadcastManager().sendBroadcast(music);
        idle();
    }

    private static void waitFor(List<?> list) throws InterruptedException {
        // Polls for up to 500 x 10 ms, about 5 s, and idles each time so results posted to the
        // main looper arrive. A timeout doesn't fail here; the later assertions do.
        for (int i = 0; i < 500 && list.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static List<Intent> completions() {
        List<Intent> done = new ArrayList<>();
        // The receiver is registered before any mix starts, so a fast completion can't be missed.
        radiant_MainApplication.getBroadcastManager().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter("com.eaglemobi.gamerecorder.completemix"));
        return done;
    }

    @Test
    public void saveWithMusicFromTheList() throws Exception {
        radiant_VideoListActivity list = ListScreens.open(R.id.am_btn_videos, radiant_VideoListActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.activity_video_list);
        cell(rows, 0).performClick();
        // After the first row is tapped, the row at position 1 holds the music button.
        cell(rows, 1).findViewById(R.id.ivd_lay_bgm).performClick();
        idle();
        radiant_VideoEditActivity edit = next(list, radiant_VideoEditActivity.class);

        RecyclerView music = (RecyclerView) edit.findViewById(R.id.ave_list_music);
        // The first music row opens the music picker.
        cell(music, 0).performClick();
        idle();
        // The provider is registered under the authority media before the picker is built, so its
        // audio query reaches Songs.
        Robolectric.buildContentProvider(Songs.class).create("media");
        radiant_MusicSelectActivity select = next(edit, radiant_MusicSelectActivity.class);
        String[] asked = shadowOf(select).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        shadowOf(select.getApplication()).grantPermissions(asked);
        // The test grants the storage permission itself and calls the result callback directly
        // with request code 1 and the granted result 0.
        select.onRequestPermissionsResult(1, asked, new int[]{0});
        ((ListView) select.findViewById(R.id.ams_list_music)).performItemClick(null, 0, 7);
        assertTrue(select.isFinishing());
        idle();
        assertEquals("Song", ((TextView) cell(music, 1).findViewById(R.id.imu_txt_name)).getText().toString());

        List<Intent> done = completions();
        edit.findViewById(R.id.ave_btn_save).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(done);
        // The popup ends at 100% and spans the display width.
        assertEquals("100%", ((TextView) popup.findViewById(R.id.pmg_txt_label)).getText().toString());
        assertEquals(radiant_MainApplication.displayWidth, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getWidth());
        // the video, then the clip decoded and encoded (+1 each)
        assertArrayEquals(bytes(0, 24, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213), Files.readAllBytes(Paths.get(record.path)));
        // the clip on the second track, each chunk timed by the PCM before it (4 bytes take 22 us)
        assertEquals(Arrays.asList("1 0 0", "1 22 0", "1 45 0"), NotingMuxer.samples.subList(6, 9));
        // Saving marks the stored video with a new modified time.
        assertTrue(RecordStore.getInstance().getVideos().get(0).modifiedTime > 0);
        radiant_ResultActivity result = next(edit, radiant_ResultActivity.class);
        assertEquals("Saved", ((TextView) result.findViewById(R.id.ar_txt_title)).getText().toString());
    }

    @Test
    public void copyTrimAndCancel() throws Exception {
        // no music, 3 s to 4 s: the source's video and audio from the key frame at 2 s, each on its
        // own track (video second, as in the source), key frames kept
        List<Intent> done = completions();
        // Begin and end are in ms. With no music the source tracks are copied.
        new AudioMixer().startMix(record.path, 3000, 4000, new ArrayList<>());
        waitFor(done);
        // The output holds video samples 2, 3 and 4 (bytes 8..19), then the same three audio
        // samples (108..119). The sample at 4 s is inside the window, so the end is inclusive.
        assertArrayEquals(bytes(8, 12, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119),
                Files.readAllBytes(Paths.get(done.get(0).getStringExtra("dstPath"))));
        // Times are rebased to the 2 s key frame, so they read 0, 1000000 and 2000000, and flag 1
        // marks the key frames at source 2 s and 4 s.
        assertEquals(Arrays.asList("1 0 1", "1 1000000 0", "1 2000000 1", "0 0 1", "0 1000000 0", "0 2000000 1"),
                NotingMuxer.samples);

        // a double back press while the music is encoded cancels: no completion, the recording stays
        done.clear();
        CountDownLatch go = new CountDownLatch(1);
        Thread[] encoding = new Thread[1];
        // This encoder notes its thread and blocks on the latch, holding the mix mid-encode while
        // the back presses are made.
        ShadowMediaCodec.addEncoder(AAC, new CodecConfig(512, 512, (in, out) -> {
            encoding[0] = Thread.currentThread();
            Uninterruptibles.awaitUninterruptibly(go);
            out.put(in);
        }));
        radiant_VideoEditActivity edit = edit();
        addMusic();
        edit.findViewById(R.id.ave_btn_save).performClick();
        // Waits up to about 5 s for the worker to reach the encoder.
        for (int i = 0; i < 500 && encoding[0] == null; i++) {
            Thread.sleep(10);
        }
        edit.onBackPressed();
        edit.onBackPressed();
        // The encoder is released only after the cancel, so the worker sees it and ends without
        // completing.
        go.countDown();
        encoding[0].join(5000);
        idle();
        // The worker finished within the 5 s join.
        assertFalse(encoding[0].isAlive());
        assertTrue(done.isEmpty());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // The recording still holds its single byte 9, so a canceled save leaves it unchanged.
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(Paths.get(record.path)));
    }

    @Test
    public void clipWithoutAudioSavesTheVideoAlone() throws Exception {
        List<Intent> done = completions();
        BgmInfo silent = new BgmInfo();
        silent.path = "/music/none.mp3";
        // No track is registered for this path, and begin and end of 0 cover the whole video.
        new AudioMixer().startMix(record.path, 0, 0, Collections.singletonList(silent));
        waitFor(done);
        // The output is exactly the 24 video bytes: the clip has no audio, and the recording's own
        // audio is dropped.
        assertArrayEquals(bytes(0, 24), Files.readAllBytes(Paths.get(done.get(0).getStringExtra("dstPath"))));
    }

    @Test
    public void previewGetsTrimWindowAndMusic() {
        // The clip needs media info, 3000 ms long, before the preview's music player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3000, 0));
        radiant_VideoEditActivity edit = edit();
        VideoView video = (VideoView) edit.findViewById(R.id.vea_video);
        shadowOf(video).setDuration(60000);
        // The duration is set and prepare is fired by hand, so the edit screen sizes its trim
        // window from 60000 ms.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        View bar = edit.findViewById(R.id.vea_img_prog_bg);
        int quarter = bar.getWidth() / 4;
        int begin = (int) (60000.0 * quarter / bar.getWidth());
        // Each handle moves a quarter of the bar inward. For example, a 1000 px bar gives quarter
        // 250, begin 15000 ms and end 45000 ms.
        int end = (int) (60000.0 * (bar.getWidth() - quarter) / bar.getWidth());
        // play and stop, then drag: the stopped player stays on the end handle's frame (no frame
        // renders here, so the pause on the first one is done by hand)
        video.pause();
        edit.findViewById(R.id.vea_img_play).performClick();
        edit.findViewById(R.id.vea_img_play).performClick();
        edit.findViewById(R.id.vea_img_begin).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getLeft() + quarter, 0, 0));
        edit.findViewById(R.id.vea_img_end).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getRight() - quarter, 0, 0));
        // Runs 100 ms of posted work so the drags' seeks take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(end, video.getCurrentPosition());
        addMusic();
        edit.findViewById(R.id.ave_btn_preview).performClick();

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set before the preview is built, so the music MediaPlayer created there
        // is captured first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        radiant_VideoPreviewActivity preview = next(edit, radiant_VideoPreviewActivity.class);
        VideoView shown = (VideoView) preview.findViewById(R.id.avp_video);
        assertEquals(record.path, shadowOf(shown).getVideoPath());
        // The preview starts at the begin handle's time.
        assertEquals(begin, shown.getCurrentPosition());
        assertTrue(shown.isPlaying());
        ShadowMediaPlayer music = players.get(0);
        assertEquals(DataSource.toDataSource(CLIP), music.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        MediaPlayer sound = new MediaPlayer();
        // The test fires the prepared callback with its own player and reads the volume, which
        // shows the video is muted when music is given.
        shadowOf(shown).getOnPreparedListener().onPrepared(sound);
        assertEquals(0f, shadowOf(sound).getLeftVolume(), 0f);

        shown.seekTo(end - 1);
        // Fifty ms is enough for several polls, and one ms short of the end keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(shown.isPlaying());
        shown.seekTo(end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(shown.isPlaying());
        // At the end, both the video and the music stop; the released music player is in END.
        assertEquals(ShadowMediaPlayer.State.END, music.getState());
    }
}
