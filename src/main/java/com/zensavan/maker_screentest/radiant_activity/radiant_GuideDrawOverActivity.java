/*
 * Shows a guide screen with a looping animation. A hand image scales down onto a toggle image, the
 * toggle switches from its closed to its open picture, and after two seconds the cycle starts
 * again. An interstitial ad loads behind a loading dialog that closes when the ad shows, two
 * seconds after an error, or after five seconds at most. The "got" button finishes the screen, and
 * onDestroy stops the loop and releases the ad.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screentest.radiant_MainApplication;

/**
 * 引导用户开启桌面悬浮框权限对话框
 */
public class radiant_GuideDrawOverActivity extends AppCompatActivity
{
    private InterstitialAd interstitialAd;
    private ProgressDialog loadingDialog;

    private ImageView toggleImage;
    private ImageView handImage;
    /**
     * Created along with the activity on the main thread, so every posted run can safely change
     * views.
     */
    private Handler handler = new Handler();
    private Runnable animationRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            // Each cycle starts by resetting the toggle to its closed picture.
            toggleImage.setImageResource(R.mipmap.ic_guide_close_btn);
            // Scales from 1.5x down to normal size. This constructor treats the 0.1 pivots as
            // absolute pixels, so the hand shrinks toward its top-left corner.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, 0.1f, 0.1f);
            // fillBefore holds the 1.5x scale during the start offset, and fillAfter keeps the
            // final 1.0x size once the animation ends.
            scaleAnimation.setFillBefore(true);
            scaleAnimation.setFillAfter(true);
            // One cycle takes about three seconds: a 500 ms wait, 500 ms of scaling, the switch to
            // the open toggle, then the 2000 ms delay before the next run.
            scaleAnimation.setStartOffset(500);
            scaleAnimation.setDuration(500);

            scaleAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    toggleImage.setImageResource(R.mipmap.ic_guide_open_btn);
                    // The loop reposts itself until onDestroy removes it.
                    handler.postDelayed(animationRunnable, 2000);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });

            handImage.startAnimation(scaleAnimation);
        }
    };

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(radiant_GuideDrawOverActivity.this, getString(R.string.fbintmain));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("tk", "onError:n "+adError.getErrorCode()+" "+adError.getErrorMessage());


                // After an ad error the dialog stays up for two more seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The ad is shown only when it reports being loaded; otherwise the five-second
                // timer closes the dialog.
                if ( interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    // Ad not ready to show.
                } else {
                    // Show the ad
                    loadingDialog.dismiss();
                    interstitialAd.show();


                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radiant_activity_guide_draw_over);

        loadingDialog = new ProgressDialog(radiant_GuideDrawOverActivity.this, R.style.FbAdDialogStyle);
        loadingDialog.setMessage("Loading Ads..");
        loadingDialog.show();

        // Caps the dialog at 5000 ms whatever the ad does; dismissing an already closed dialog
        // does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 5000);
        loadInterstitialAd();
        handImage = findViewById(R.id.agdo_img_hand);
        toggleImage = findViewById(R.id.agdo_img_tagle);

        findViewById(R.id.agdo_btn_got).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The first cycle runs straight away, and each later cycle is posted from onAnimationEnd.
        animationRunnable.run();

        radiant_MainApplication.registerActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        radiant_MainApplication.unregisterActivity(this);
        // Removes any pending repost so that the loop does not touch views after the screen is
        // destroyed.
        handler.removeCallbacks(animationRunnable);
        loadingDialog.dismiss();
        interstitialAd.destroy();
    }
}
