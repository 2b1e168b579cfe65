/*
 * Tests the main screen under Robolectric. It covers the launch wiring (application class, display
 * metrics, record service start), the default option rows, and the videos and apps buttons. It
 * also covers the draw-over guide shown without overlay permission, loading dialogs that close
 * when a screen is left at once, and the FPS picker storing its choice. open consumes the next
 * started activity and builds it from that intent. After each test AppState.reset clears the
 * shared statics.
 */
package com.zensavan.maker_screentest.radiant_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zensavan.AppState;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.model.OptionDialogs;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_service.radiant_RecordService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class radiant_MainActivityTest {
    @After
    public void tearDown() {
        AppState.reset();
    }

    private static radiant_MainActivity start() {
        // setup drives the activity through create, start and resume, so everything it does on
        // showing has run.
        return Robolectric.buildActivity(radiant_MainActivity.class).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** the next screen the activity opened, brought up as the platform would */
    private static Activity open(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void launcherShowsSettingsAndOpensVideosAndApps() {
        // Granting overlay drawing keeps the main screen from opening the guide, so the
        // started-activity queue holds only what the buttons open.
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof radiant_MainApplication);
        radiant_MainActivity main = start();
        // Showing the main screen fills the static display width, height and density that the
        // record service sizes its video from.
        assertTrue(radiant_MainApplication.displayWidth > 0 && radiant_MainApplication.displayHeight > 0
                && radiant_MainApplication.displayDensity > 0);
        // The main screen starts radiant_RecordService on launch.
        assertEquals(radiant_RecordService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        RecyclerView list = (RecyclerView) main.findViewById(R.id.am_list_options);
        // The five children are a header and four option rows. getChildCount counts only laid-out
        // views, and the 360x640 dp screen fits all five.
        assertEquals(5, list.getChildCount());
        assertEquals("Video settings", text(list.getChildAt(0), R.id.iot_txt_title));
        String[][] rows = {{"Resolution", "720p"}, {"Frame rate", "30 FPS"}, {"Bitrate", "4 Mbps"},
                {"Countdown", "3 seconds"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(list.getChildAt(i + 1), R.id.ioi_txt_title));
            assertEquals(rows[i][1], text(list.getChildAt(i + 1), R.id.ioi_txt_info));
        }

        main.findViewById(R.id.am_btn_videos).performClick();
        open(main, radiant_VideoListActivity.class);
        main.findViewById(R.id.am_btn_apps).performClick();
        open(main, radiant_AppSelectActivity.class);
        // Each button started exactly one activity, and open consumed both, so nothing is left.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void guideOpensWhenDrawingOverIsNotAllowedAndClosesOnItsButton() {
        // Without the grant, starting the main screen opens the guide first.
        Activity guide = open(start(), radiant_GuideDrawOverActivity.class);
        guide.findViewById(R.id.agdo_btn_got).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void leavingAScreenAtOnceClosesItsLoadingDialog() {
        RecordInfo record = new RecordInfo();
        record.path = "rec.mp4";
        Intent intent = new Intent();
        // One intent carrying a recording is passed to every screen, so the edit screen has a
        // record to load.
        record.writeToIntent(intent);
        for (Class<? extends Activity> screen : Arrays.asList(radiant_GuideDrawOverActivity.class,
                radiant_VideoListActivity.class, radiant_AppSelectActivity.class, radiant_VideoEditActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            // The latest dialog right after setup is taken to be that screen's loading dialog, and
            // it must still be showing.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // The screen is taken down before loading can finish; the assertion message names
            // whichever screen left its dialog up.
            controller.pause().stop().destroy();
            assertFalse(screen.getName(), loading.isShowing());
        }
    }

    @Test
    public void pickedFpsIsShownOnItsRowAndKept() {
        ShadowSettings.setCanDrawOverlays(true);
        // Child 2 is the frame-rate row: 0 is the header and 1 is resolution.
        View fpsRow = ((RecyclerView) start().findViewById(R.id.am_list_options)).getChildAt(2);
        fpsRow.performClick();
        // Item 0 of the frame-rate dialog is 60 FPS, per the two assertions below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("60 FPS", text(fpsRow, R.id.ioi_txt_info));
        assertEquals(60, OptionDialogs.getOptionValue(OptionDialogs.FPS));
        // A new main screen reads the stored value, so the choice outlives the activity that made
        // it.
        View again = ((RecyclerView) start().findViewById(R.id.am_list_options)).getChildAt(2);
        assertEquals("60 FPS", text(again, R.id.ioi_txt_info));
    }

    @Test
    public void indexWithoutChoicesHasNoDialogAndNoLabels() {
        // For these option indices, both createDialog and getOptionLabels return null.
        for (int index : new int[]{3, 4, 5, 7}) {
            assertNull(OptionDialogs.createDialog(RuntimeEnvironment.getApplication(), index, null));
            assertNull(OptionDialogs.getOptionLabels(index));
        }
    }
}
