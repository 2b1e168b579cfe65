/*
 * Shows a full-display PopupWindow holding a circular progress bar and a percent label. Construct
 * it with an anchor view, call show, feed setProgress as work advances, then call dismiss.
 */
package com.zensavan.maker_screen.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_common.radiant_ProgressCircle;

public class ProgressPopup {
    private PopupWindow popup;
    private radiant_ProgressCircle progressBar;
    private ImageView progressIcon;
    private TextView label;
    private View anchor;

    public ProgressPopup(Context context, View anchor) {
        View view = LayoutInflater.from(context).inflate(R.layout.radiant_pop_mix_progress, null);
        progressBar = view.findViewById(R.id.pmg_progressbar);
        progressIcon = view.findViewById(R.id.pmg_img_progress);
        progressIcon.setVisibility(View.INVISIBLE);
        label = view.findViewById(R.id.pmg_txt_label);

        // Sized from the application's stored display width and height; the focusable flag passed
        // here is turned off right after, while the popup still takes touches.
        popup = new PopupWindow(view,
                radiant_MainApplication.displayWidth,
                radiant_MainApplication.displayHeight,
                true);
        popup.setTouchable(true);
        popup.setFocusable(false);
        this.anchor = anchor;
    }

    public void show() {
        // The anchor only supplies the window to attach to; NO_GRAVITY with offsets 0,0 puts the
        // popup at the top-left.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        // For 42 the label reads "42%"; the value is passed on without any range check.
        label.setText(percent + "%");
    }

    public void dismiss() {
        popup.dismiss();
    }
}
