/*
 * Shows the list of recorded videos and reacts to app-wide broadcasts about them, while also
 * loading a native ad and an interstitial ad. onCreate starts both ad loads, shows a loading
 * dialog, fills a RecyclerView from RecordStore's videos, and registers a receiver on the
 * application's broadcast manager. onDestroy undoes each of these. The receiver turns a broadcast
 * action into an index, then opens the preview or edit screen, launches a share chooser, or adds
 * or updates an item in the adapter. Both the back key and the action-bar home item start
 * radiant_MainActivity and finish this screen.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.ui.VideoAdapter;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screen.util.DimensionUtils;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screentest.radiant_MainApplication;
import com.zensavan.maker_screentest.radiant_common.SpaceItemDecoration;

import java.io.File;

public class radiant_VideoListActivity extends AppCompatActivity {
    private RecyclerView videoList;
    private VideoAdapter videoAdapter;
    /**
     * Registered on the application's broadcast manager at the end of onCreate and unregistered in
     * onDestroy; it is the only path by which the adapter changes after creation.
     */
    private BroadcastReceiver actionReceiver;
    private InterstitialAd interstitialAd;
    private LinearLayout nativeAdContainer;
    /**
     * Shown in onCreate, then closed by whichever comes first: the interstitial loading, a load
     * error plus 2 seconds, the 5-second timer, or onDestroy.
     */
    private ProgressDialog loadingDialog;
    private NativeAd nativeAd;

    /**
     * Creates the native ad from the fb_native string resource and loads it with all media cached.
     * The rendered view is added to the given container only in onAdLoaded, so the container stays
     * empty if loading fails. The other callbacks only log.
     */
    private void loadNativeAd(final Context context, final LinearLayout nativeAdContainer) {
        this.nativeAd = new NativeAd(this, getResources().getString(R.string.fb_native));
        this.nativeAd.setAdListener(new NativeAdListener() {
            public void onAdClicked(Ad ad) {
                Log.e("tk", "Native ad clicked!");
            }

            public void onAdLoaded(Ad ad) {
                // Rendered ad view is 250dp tall and fills the container width
                nativeAdContainer.addView(NativeAdView.render(context, nativeAd), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().density * 250.0f + 0.5f)));
                Log.d("tk", "Native ad is loaded and ready to be displayed!");
            }

            public void onError(Ad ad, AdError adError) {
                Log.e("tk", " Native ad failed to load: " + adError.getErrorMessage());
            }

            public void onLoggingImpression(Ad ad) {
                Log.e("tk", "Native ad impression logged!");
            }

            public void onMediaDownloaded(Ad ad) {
                Log.e("tk", " Native ad finished downloading all assets.");
            }
        });
        this.nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
    }



    /**
     * Shared by onBackPressed and the home menu item. Instead of the default back navigation, it
     * starts the main activity explicitly and finishes this one.
     */
    private void returnToMainActivity() {
        Intent intent = new Intent(this, radiant_MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Starts loading the interstitial and ties the loading dialog to the result. If the ad loads,
     * the dialog closes and the ad is shown. If loading fails, the dialog closes 2 seconds later.
     * Both callbacks dereference loadingDialog, so this must run after the dialog is created.
     */
    private void loadInterstitialAd() {
        this.interstitialAd = new InterstitialAd(this, getString(R.string.fbvideoedit));
        this.interstitialAd.setAdListener(new InterstitialAdListener() {
            public void onAdClicked(Ad ad) {
            }

            public void onAdLoaded(Ad ad) {
                // Rechecks isAdLoaded, so show is reached only when the ad itself reports that it
                // has loaded.
                if (radiant_VideoListActivity.this.interstitialAd != null && radiant_VideoListActivity.this.interstitialAd.isAdLoaded()) {
                    radiant_VideoListActivity.this.loadingDialog.dismiss();
                    radiant_VideoListActivity.this.interstitialAd.show();
                }
            }

            public void onError(Ad ad, AdError adError) {
                Log.i("tk", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // The dismissal is delayed by 2000 ms after a failure rather than done at once.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        radiant_VideoListActivity.this.loadingDialog.dismiss();
                    }
                }, 2000);
            }

            public void onInterstitialDismissed(Ad ad) {
            }

            public void onInterstitialDisplayed(Ad ad) {
            }

            public void onLoggingImpression(Ad ad) {
            }
        });
        this.interstitialAd.loadAd();
    }

    public void onBackPressed() {
        returnToMainActivity();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_video_list);


        nativeAdContainer= findViewById(R.id.native_ad_container);
        loadNativeAd(this, this.nativeAdContainer);
        // The dialog is created and shown before loadInterstitialAd runs, so the interstitial
        // callbacks find it already set.
        this.loadingDialog = new ProgressDialog(this, R.style.FbAdDialogStyle);
        this.loadingDialog.setMessage("Loading Ads..");
        this.loadingDialog.show();
        // A fallback that dismisses the dialog after 5000 ms whatever the ad outcome, so the
        // dialog does not stay up when no interstitial callback arrives.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                radiant_VideoListActivity.this.loadingDialog.dismiss();
            }
        }, 5000);
        loadInterstitialAd();


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // Paired with unregisterActivity in onDestroy.
        radiant_MainApplication.registerActivity(this);
        this.videoList = findViewById(R.id.activity_video_list);
        // Items come from RecordStore's current videos. The openFirst extra, false when absent, is
        // passed to the adapter unchanged.
        this.videoAdapter = new VideoAdapter(this, RecordStore.getInstance().getVideos(), getIntent().getBooleanExtra("openFirst", false));
        this.videoList.setAdapter(this.videoAdapter);
        this.videoList.setLayoutManager(new LinearLayoutManager(this));
        this.videoList.addItemDecoration(new SpaceItemDecoration(DimensionUtils.dpToPx(this, 10.0f)));
        this.actionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Map the broadcast action to the operation index handled below
                char actionIndex;
                String action = intent.getAction();
                // Each case constant is compared with the action's hashCode and then confirmed
                // with equals, because different strings can share a hash. A case whose equals
                // check fails falls through into the next case's check and finally to default,
                // which sets 65535, an index with no handler below.
                switch (action.hashCode()) {
                    case -768051081:
                        if (action.equals("com.eaglemobi.gamerecorder.playvideo")) {
                            actionIndex = 0;
                            break;
                        }
                    case 453598714:
                        if (action.equals("com.eaglemobi.gamerecorder.recordupdated")) {
                            actionIndex = 5;
                            break;
                        }
                    case 1325040736:
                        if (action.equals("com.eaglemobi.gamerecorder.deletevideo")) {
                            actionIndex = 4;
                            break;
                        }
                    case 1913429836:
                        if (action.equals("com.eaglemobi.gamerecorder.sharevideo")) {
                            actionIndex = 1;
                            break;
                        }
                    case 2145334218:
                        if (action.equals("com.eaglemobi.gamerecorder.addvideo")) {
                            actionIndex = 3;
                            break;
                        }
                    case -756552863:
                        if (action.equals("com.eaglemobi.gamerecorder.editvideo")) {
                            actionIndex = 2;
                            break;
                        }
                    default:
                        actionIndex = 65535;
                        break;
                }
                // Indexes 0 to 2 start another activity, and 3 and 5 change the adapter. Any other
                // index, including 4 and 65535, returns without doing anything.
                switch (actionIndex) {
                    case 0:
                        Intent playIntent = new Intent(radiant_VideoListActivity.this, radiant_VideoPreviewActivity.class);
                        // The preview screen receives the broadcast's path extra under the key
                        // videoPath.
                        playIntent.putExtra("videoPath", intent.getStringExtra("path"));
                        radiant_VideoListActivity.this.startActivity(playIntent);
                        return;
                    case 1:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/mp4");
                        // A content Uri of the app's file provider is built from the "path" extra, so
                        // that extra must be present and non-null here.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(radiant_VideoListActivity.this, "com.zensavan.maker_screen.fileprovider", new File(intent.getStringExtra("path"))));
                        // Whichever app is chosen may read and write the file.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The grant is persistable and applies to the whole path prefix.
                        shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        // A chooser titled with label_share_to is shown instead of sending the
                        // intent straight to a default app.
                        radiant_VideoListActivity.this.startActivity(Intent.createChooser(shareIntent, radiant_VideoListActivity.this.getResources().getString(R.string.label_share_to)));
                        return;
                    case 2:
                        Intent editIntent = new Intent(radiant_VideoListActivity.this, radiant_VideoEditActivity.class);
                        // The broadcast's record fields are parsed into a RecordInfo and written
                        // into the edit intent, so the edit screen receives the same record.
                        RecordInfo.fromIntent(intent).writeToIntent(editIntent);
                        radiant_VideoListActivity.this.startActivity(editIntent);
                        return;
                    case 3:
                        // Both this case and the update case rebuild a RecordInfo from the
                        // broadcast extras before passing it to the adapter.
                        radiant_VideoListActivity.this.videoAdapter.addVideo(RecordInfo.fromIntent(intent));
                        return;
                    case 5:
                        radiant_VideoListActivity.this.videoAdapter.updateVideo(RecordInfo.fromIntent(intent));
                        return;
                    default:
                        return;
                }
            }
        };
        // The filter decides which actions reach onReceive. An action that passes the filter but
        // has no match in the first switch ends up ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eaglemobi.gamerecorder.playvideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.sharevideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.renamevideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.editvideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.sharevideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.addvideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.deletevideo");
        intentFilter.addAction("com.eaglemobi.gamerecorder.recordupdated");
        // Registered on the application-wide manager rather than on this Context, so the
        // unregister in onDestroy must use the same manager.
        radiant_MainApplication.getBroadcastManager().registerReceiver(this.actionReceiver, intentFilter);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here stops broadcasts from reaching the adapter or startActivity after the
        // activity is destroyed.
        radiant_MainApplication.getBroadcastManager().unregisterReceiver(this.actionReceiver);
        radiant_MainApplication.unregisterActivity(this);
        // Closes the dialog if no timer or ad callback has already done so, so it is not left
        // attached to a finished activity. Both ads are then released.
        this.loadingDialog.dismiss();
        this.interstitialAd.destroy();
        this.nativeAd.destroy();
    }

    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            returnToMainActivity();
        }
        // Returns true for every item, so every selection counts as handled, not only home.
        return true;
    }

    protected void onStart() {
        super.onStart();
    }
}
