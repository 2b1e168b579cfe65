/*
 * Asks the user for screen-capture permission through the system dialog and reports the answer as
 * a local broadcast. On approval it stores the MediaProjection in the application's static field
 * and sends the "getscreenprojection" action; otherwise it sends "rejectscreenprojection". It
 * finishes itself in both cases.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screentest.radiant_MainApplication;

/**
 * Screen Capture Activity.
 */
public class radiant_CaptureActivity extends Activity
{

    private MediaProjectionManager projectionManager;

    private MediaProjection mediaProjection;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radiant_activity_capture);

        projectionManager=(MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
        // Request code 101 links the system dialog's answer to the check in onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(),101);
        radiant_MainApplication.registerActivity(this);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        radiant_MainApplication.unregisterActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101)
        {
            Intent intent;
            if (resultCode == RESULT_OK)
            {
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                // The projection is published before the broadcast is sent, so receivers can read
                // it from the static field straight away.
                radiant_MainApplication.mediaProjection=mediaProjection;
                intent=new Intent("com.eaglemobi.gamerecorder.getscreenprojection");
            }
            else
            {
                intent=new Intent("com.eaglemobi.gamerecorder.rejectscreenprojection");
            }

            radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);

            // Results for any other request code leave the activity open.
            finish();
        }
    }
}
