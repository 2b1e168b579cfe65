/*
 * Robolectric tests of screen recording started from the main screen. tapRecord() brings up the
 * main activity, creates the service it started, taps record, and follows the started intents to
 * the capture activity and on to the screen-capture permission request. The tests then answer that
 * request themselves. On consent the service starts recording after a delay, and the test inspects
 * it through its private mediaRecorder and virtualDisplay fields. On stop it saves one record,
 * which the already open video list shows; on refusal nothing is recorded or saved.
 */
package com.zensavan.maker_screentest.radiant_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.zensavan.AppState;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screen.model.OptionDialogs;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_activity.radiant_CaptureActivity;
import com.zensavan.maker_screentest.radiant_activity.radiant_MainActivity;
import com.zensavan.maker_screentest.radiant_activity.radiant_VideoListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class radiant_RecordServiceTest {
    private ActivityController<radiant_MainActivity> main;
    private radiant_CaptureActivity capture;

    @After
    public void tearDown() {
        AppState.reset();
    }

    /** main screen and its record service up, record tapped; returns the permission request */
    private Intent tapRecord() {
        // Overlay permission is reported as granted before the main screen starts.
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(radiant_MainActivity.class).setup();
        // Robolectric does not create started services by itself, so the service is built from the
        // intent the main activity sent to the application.
        Robolectric.buildService(radiant_RecordService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        main.get().findViewById(R.id.am_btn_record).performClick();
        // The capture activity is built from the intent the record button started, and its own
        // next started intent is the permission request that gets returned.
        capture = Robolectric.buildActivity(radiant_CaptureActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        return shadowOf(capture).getNextStartedActivity();
    }

    @Test
    public void recordsWithStoredSettingsAndListsTheNewRecording() {
        OptionDialogs.saveOption(OptionDialogs.RESOLUTION, 2);
        OptionDialogs.saveOption(OptionDialogs.FPS, 0);
        OptionDialogs.saveOption(OptionDialogs.BITRATE, 3);
        // The list is opened before recording, so the test can check that it picks up the new
        // recording without being reopened.
        radiant_VideoListActivity videos = Robolectric.buildActivity(radiant_VideoListActivity.class).setup().get();
        Intent request = tapRecord();
        // the permission's answer carries the projection, as the system's dialog would
        Binder projection = new Binder();
        // Attaching an IMediaProjection null proxy under its descriptor lets the platform turn the
        // extra into a MediaProjection; the proxy answers every call with a default value.
        projection.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class),
                IMediaProjection.Stub.DESCRIPTOR);
        shadowOf(capture).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection));
        assertTrue(capture.isFinishing());
        radiant_RecordService service = radiant_MainApplication.recordService;
        // Recording starts after a delay greater than 2900 ms and no more than 3000 ms: it has not
        // started at 2.9 s but has by 3.0 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(service.isRecording());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.isRecording());

        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        ShadowMediaRecorder settings = shadowOf(recorder);
        // The recorder takes its video from a surface, and the virtual display renders into that
        // same surface at the recorder's width.
        assertEquals(MediaRecorder.VideoSource.SURFACE, settings.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, settings.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, settings.getVideoEncoder());
        assertEquals(60, settings.getVideoFrameRate());
        assertEquals(1000000, settings.getVideoEncodingBitRate());
        assertEquals(480, Math.min(settings.getVideoWidth(), settings.getVideoHeight()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, settings.getState());
        VirtualDisplay display = ReflectionHelpers.getField(service, "virtualDisplay");
        assertSame(recorder.getSurface(), display.getSurface());
        assertEquals(settings.getVideoWidth(), display.getDisplay().getWidth());

        // Pausing and resuming the main screen refreshes the button label to "Stop".
        main.pause().resume();
        Button record = (Button) main.get().findViewById(R.id.am_btn_record);
        assertEquals("Stop", record.getText().toString());
        record.performClick();
        // Stopping releases the recorder and clears the projection held by the application.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, settings.getState());
        assertNull(radiant_MainApplication.mediaProjection);
        assertEquals("Record", record.getText().toString());
        List<RecordInfo> saved = RecordStore.getInstance().getVideos();
        assertEquals(1, saved.size());
        assertEquals(settings.getOutputPath(), saved.get(0).path);
        assertTrue(saved.get(0).path.startsWith(FileNameUtil.getVideoDir()));
        // With no group name, the recording falls in the Desktop group.
        assertNull(saved.get(0).groupName);
        // the open list shows the desktop group, opened, with the new recording
        RecyclerView list = (RecyclerView) videos.findViewById(R.id.activity_video_list);
        // The two items are the Desktop header and the single recording under it.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void refusedPermissionRecordsNothing() {
        Intent request = tapRecord();
        // The refusal carries no data. Ten seconds is well past the start delay seen in the other
        // test, yet nothing records.
        shadowOf(capture).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(capture.isFinishing());
        assertFalse(radiant_MainApplication.recordService.isRecording());
        assertEquals(0, RecordStore.getInstance().getVideos().size());
    }
}
