/*
 * Shows a title read from the intent as a string resource id. The caller must pass a valid id
 * under title, because the default 0 is no string.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screentest.radiant_MainApplication;

/**
 * Shows the string whose id is the "title" extra.
 */
public class radiant_ResultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_result);
        // Paired with unregisterActivity in onDestroy.
        radiant_MainApplication.registerActivity(this);
        ((TextView) findViewById(R.id.ar_txt_title)).setText(getIntent().getIntExtra("title", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        radiant_MainApplication.unregisterActivity(this);
    }
}
