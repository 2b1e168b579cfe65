/*
 * Records the screen to an MP4 file through a MediaRecorder fed by a virtual display that mirrors
 * the display. onCreate publishes the service in radiant_MainApplication.recordService and
 * registers for the projection broadcast on the local broadcast manager; each broadcast schedules
 * startRecord after the countdown. stopRecord runs directly or through the projection's onStop. It
 * finalizes the file, releases the recorder, the display and the shared projection, saves a
 * RecordInfo and broadcasts it. isRecording is derived solely from whether a recorder exists.
 */
package com.zensavan.maker_screentest.radiant_service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;

import com.zensavan.maker_screen.data.FileNameUtil;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screen.model.OptionDialogs;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen once radiant_CaptureActivity has put the projection in
 * radiant_MainApplication.mediaProjection, after the stored countdown.
 */
public class radiant_RecordService extends Service
{
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String videoPath;
    private Handler handler = new Handler();

    private Runnable startRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            startRecord();
        }
    };

    private BroadcastReceiver projectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The countdown option is in seconds and becomes ms with a long multiply, so 3 gives a
            // 3000 ms delay. Every broadcast posts its own start.
            handler.postDelayed(startRunnable, OptionDialogs.getOptionValue(OptionDialogs.COUNTDOWN) * 1000L);
        }
    };

    /** the system may stop the projection itself; the recording then ends as by stopRecord */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback()
    {
        @Override
        public void onStop()
        {
            // The guard makes a second stop a no-op. stopRecord clears mediaRecorder before it
            // stops the projection, so an onStop caused by that stop finds nothing recording.
            if (isRecording())
            {
                stopRecord();
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        radiant_MainApplication.recordService = this;
        radiant_MainApplication.getBroadcastManager().registerReceiver(projectionReceiver,
                new IntentFilter("com.eaglemobi.gamerecorder.getscreenprojection"));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering here keeps the receiver from firing into a destroyed service.
        radiant_MainApplication.getBroadcastManager().unregisterReceiver(projectionReceiver);
        radiant_MainApplication.recordService = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public boolean isRecording()
    {
        return mediaRecorder != null;
    }

    private void startRecord()
    {
        int width = radiant_MainApplication.displayWidth;
        int height = radiant_MainApplication.displayHeight;
        // The resolution is the video's short side; the even sizes keep the screen's shape.
        int shortSide = OptionDialogs.getOptionValue(OptionDialogs.RESOLUTION);
        int screenShortSide = Math.min(width, height);
        // Each side is scaled by shortSide over the screen's short side, with the multiply first
        // to keep precision, then rounded down to even by the integer /2*2. For example, 720x1520
        // at 480 gives 480 and 1013, which becomes 1012.
        width = width * shortSide / screenShortSide / 2 * 2;
        height = height * shortSide / screenShortSide / 2 * 2;

        videoPath = FileNameUtil.getVideoDir()
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // MediaRecorder needs this order: source, then output format, then encoder and its
        // settings, then prepare.
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(OptionDialogs.getOptionValue(OptionDialogs.FPS));
        mediaRecorder.setVideoEncodingBitRate(OptionDialogs.getOptionValue(OptionDialogs.BITRATE));
        mediaRecorder.setOutputFile(videoPath);
        try
        {
            // prepare must succeed before getSurface is usable for the virtual display; a failure
            // is rethrown unchecked and leaves mediaRecorder set but not started.
            mediaRecorder.prepare();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        radiant_MainApplication.mediaProjection.registerCallback(projectionCallback, null);
        // The display is created at the scaled size and mirrors the screen into the recorder's
        // surface. Recording starts only once frames have somewhere to go.
        virtualDisplay = radiant_MainApplication.mediaProjection.createVirtualDisplay("record",
                width, height, radiant_MainApplication.displayDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
    }

    public void stopRecord()
    {
        // The recorder is cleared before the projection is stopped, which is what keeps
        // projectionCallback from stopping twice.
        mediaRecorder.stop();
        mediaRecorder.release();
        mediaRecorder = null;
        virtualDisplay.release();
        radiant_MainApplication.mediaProjection.stop();
        radiant_MainApplication.mediaProjection = null;

        RecordInfo info = new RecordInfo();
        info.path = videoPath;
        // The saved date is the stop time, while the file name carries the start time.
        info.date = System.currentTimeMillis();
        RecordStore.getInstance().save(info);
        Intent intent = new Intent("com.eaglemobi.gamerecorder.addvideo");
        info.writeToIntent(intent);
        // The new RecordInfo goes out on the local broadcast manager, and only in-process
        // receivers get it.
        radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
    }
}
