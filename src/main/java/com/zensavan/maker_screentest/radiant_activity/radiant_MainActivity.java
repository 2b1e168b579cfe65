/*
 * Sets up the main screen. It stores the real display size and density in application-wide fields,
 * registers itself with the application, starts the record service and fills the settings list.
 * The record button stops a running recording through the shared service, or else opens the
 * capture screen. The button's label is reset from the service's state on each resume. On devices
 * that have not allowed drawing over other apps, a guide screen is opened.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.ui.OptionAdapter;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_service.radiant_RecordService;

/**
 * The launcher: the settings list and the record, videos and apps buttons.
 */
public class radiant_MainActivity extends AppCompatActivity
{
    private Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radiant_activity_main);

        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics measures the whole screen, system bars included.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        radiant_MainApplication.displayWidth = metrics.widthPixels;
        radiant_MainApplication.displayHeight = metrics.heightPixels;
        radiant_MainApplication.displayDensity = metrics.densityDpi;
        // Paired with unregisterActivity in onDestroy.
        radiant_MainApplication.registerActivity(this);
        radiant_MainApplication.startRecordService();

        RecyclerView optionList = findViewById(R.id.am_list_options);
        optionList.setLayoutManager(new LinearLayoutManager(this));
        optionList.setAdapter(new OptionAdapter(this));

        recordButton = findViewById(R.id.am_btn_record);
        recordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isRecording())
                {
                    // isRecording has just checked that the service is not null.
                    radiant_MainApplication.recordService.stopRecord();
                    recordButton.setText(R.string.label_record);
                }
                else
                {
                    // The service is started again before capture, as in onCreate; the label is
                    // not changed here and is set on the next onResume.
                    radiant_MainApplication.startRecordService();
                    startActivity(new Intent(radiant_MainActivity.this, radiant_CaptureActivity.class));
                }
            }
        });
        findViewById(R.id.am_btn_videos).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(radiant_MainActivity.this, radiant_VideoListActivity.class));
            }
        });
        findViewById(R.id.am_btn_apps).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(radiant_MainActivity.this, radiant_AppSelectActivity.class));
            }
        });

        // Before Android 6 the permission is granted on install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
        {
            // Opens the guide on top of this screen, after all the setup above is done.
            startActivity(new Intent(this, radiant_GuideDrawOverActivity.class));
        }
    }

    private boolean isRecording()
    {
        radiant_RecordService service = radiant_MainApplication.recordService;
        // A null service counts as not recording.
        return service != null && service.isRecording();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshed on every return to this screen, so the label matches the service's state.
        recordButton.setText(isRecording() ? R.string.label_stop : R.string.label_record);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        radiant_MainApplication.unregisterActivity(this);
    }
}
