/*
 * Robolectric tests of the video list screen. A setup step writes four empty recordings to disk
 * and to RecordStore, then opens the screen from the main screen's videos button. Each test clicks
 * rows and compares the visible names that rows() reads. Recordings are grouped by app name, and a
 * null name shows as the "Desktop" group. The expected lists put the group with the newest
 * recording first and, inside an open group, newer files first. AppState.reset() runs after every
 * test to clear shared app state between tests.
 */
package com.zensavan.maker_screentest.radiant_activity;

import static com.zensavan.maker_screentest.radiant_activity.ListScreens.cell;
import static com.zensavan.maker_screentest.radiant_activity.ListScreens.idle;
import static com.zensavan.maker_screentest.radiant_activity.ListScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zensavan.AppState;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The h2000dp qualifier makes the screen tall enough for all the rows these tests produce to be
 * laid out at once, so cell() can reach each position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class radiant_VideoListActivityTest {
    private radiant_VideoListActivity screen;
    private RecyclerView list;

    /**
     * Writes an empty file named after the date, so the path is the video dir plus a name such as
     * "300.mp4", and saves its record; the zero-byte file is why the size label reads "0 B".
     */
    private static RecordInfo record(String app, long date) throws IOException {
        RecordInfo info = new RecordInfo();
        info.path = FileNameUtil.getVideoDir() + date + ".mp4";
        info.groupName = app;
        info.date = date;
        new FileOutputStream(info.path).close();
        RecordStore.getInstance().save(info);
        return info;
    }

    @Before
    public void openList() throws IOException {
        // The newest date in each group is 300 for com.a.game, 200 for com.b.chat and 50 for the
        // null group, which gives the group order com.a.game, com.b.chat, Desktop.
        record("com.a.game", 100);
        record("com.a.game", 300);
        record("com.b.chat", 200);
        record(null, 50);
        screen = open(R.id.am_btn_videos, radiant_VideoListActivity.class);
        list = (RecyclerView) screen.findViewById(R.id.activity_video_list);
    }

    @After
    public void tearDown() {
        AppState.reset();
    }

    /**
     * Flattens the list to one name per visible row, taking a group header's name or a recording's
     * file name.
     */
    private List<String> rows() {
        return ListScreens.rows(list, R.id.ivt_txt_name, R.id.ivd_txtName);
    }

    @Test
    public void playDeleteAndNewRecording() throws Exception {
        // 65000 ms is 65 s, or one minute five seconds, so the duration label is expected to read
        // "01:05".
        ShadowMediaMetadataRetriever.addMetadata(FileNameUtil.getVideoDir() + "300.mp4",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        cell(list, 0).performClick();
        assertEquals(Arrays.asList("com.a.game", "300.mp4", "100.mp4", "com.b.chat", "Desktop"), rows());
        // the thumbnail is made on a worker thread
        TextView duration = (TextView) cell(list, 1).findViewById(R.id.ivd_txt_duration);
        // Polls at most 100 times with 20 ms sleeps, about two seconds in all, and runs pending
        // main-looper work each time so the result posted back gets shown.
        for (int i = 0; i < 100 && duration.length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("01:05", duration.getText().toString());
        assertEquals("0 B", ((TextView) cell(list, 1).findViewById(R.id.ivd_txt_size)).getText().toString());

        cell(list, 1).findViewById(R.id.ivd_img_preview).performClick();
        idle();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(radiant_VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(FileNameUtil.getVideoDir() + "300.mp4", play.getStringExtra("videoPath"));

        // Deleting asks for confirmation, and the positive button removes both the file and the
        // record, leaving 3 records.
        cell(list, 1).findViewById(R.id.ivd_lay_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(FileNameUtil.getVideoDir() + "300.mp4").exists());
        assertEquals(3, RecordStore.getInstance().getVideos().size());
        assertEquals(Arrays.asList("com.a.game", "100.mp4", "com.b.chat", "Desktop"), rows());

        // The broadcast carries the new record in its extras. com.b.chat now holds the newest
        // date, 400, so it moves first and shows as open, while com.a.game shows as closed.
        Intent added = new Intent("com.eaglemobi.gamerecorder.addvideo");
        record("com.b.chat", 400).writeToIntent(added);
        radiant_MainApplication.getBroadcastManager().sendBroadcast(added);
        assertEquals(Arrays.asList("com.b.chat", "400.mp4", "200.mp4", "com.a.game", "Desktop"), rows());
    }

    @Test
    public void groupsOpenAndCloseAndMissingFileDropsRow() {
        assertEquals(Arrays.asList("com.a.game", "com.b.chat", "Desktop"), rows());
        cell(list, 1).performClick();
        assertEquals(Arrays.asList("com.a.game", "com.b.chat", "200.mp4", "Desktop"), rows());
        cell(list, 0).performClick();
        assertEquals(Arrays.asList("com.a.game", "300.mp4", "100.mp4", "com.b.chat", "Desktop"), rows());
        cell(list, 0).performClick();
        assertEquals(Arrays.asList("com.a.game", "com.b.chat", "Desktop"), rows());

        // Opening Desktop puts its only file, 50.mp4, at row 3. Once that file is deleted from
        // disk, the share action shows the removal toast and drops the row, and the emptied
        // Desktop group disappears with it.
        cell(list, 2).performClick();
        new File(FileNameUtil.getVideoDir() + "50.mp4").delete();
        cell(list, 3).findViewById(R.id.ivd_lay_share).performClick();
        assertEquals(screen.getString(R.string.tips_video_has_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("com.a.game", "com.b.chat"), rows());
    }
}
