/*
 * Screen that splits the installed apps from AppNames into two four-column grids: apps that have a
 * record in RecordStore, and all the others. A local broadcast carrying a package name moves that
 * app from one grid to the other and adds or removes its record, so the two maps, the two adapters
 * and the store stay in step. On creation it shows a loading dialog while an interstitial ad
 * loads. The dialog closes once the ad shows, two seconds after an ad error, or after five seconds
 * at the latest. Back and the home button both open the main activity.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zensavan.maker_screen.R;
import com.zensavan.maker_screen.ui.AppListAdapter;
import com.zensavan.maker_screen.model.AppEventType;
import com.zensavan.maker_screen.model.AppInfo;
import com.zensavan.maker_screen.model.AppRecord;
import com.zensavan.maker_screen.data.AppNames;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class radiant_AppSelectActivity extends AppCompatActivity {
    private AppListAdapter selectedAppAdapter;
    private AppListAdapter availableAppAdapter;
    private RecyclerView selectedAppList;
    private RecyclerView availableAppList;
    /**
     * Registered with the application's local manager in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver selectReceiver;
    /**
     * Both maps are keyed by package name, and a package is in at most one of them; each toggle
     * moves its entry across.
     */
    private Map<String,AppInfo> selectedApps;
    private Map<String,AppInfo> availableApps;
    private InterstitialAd interstitialAd;
    private ProgressDialog loadingDialog;

    private void registerSelectReceiver() {
        selectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.eaglemobi.gamerecorder.selectapp".equals(action)) {
                    String type = intent.getStringExtra("type");
                    String packageName = intent.getStringExtra("packageName");
                    // tag defaults to 0 when the extra is absent, so only senders that set tag 2
                    // cause a toggle.
                    int tag = intent.getIntExtra("tag", 0);
                    // Event types other than NORMAL are ignored.
                    if (type.equals(AppEventType.NORMAL.toString())) {
                        if (tag == 2) {
                            // toggle the app between the selected and the available list
                            AppInfo app=selectedApps.get(packageName);
                            // A package that is currently selected is deselected and its record is
                            // removed. Otherwise the app is taken from the available map, moved to
                            // the selected grid and given a record.
                            if(app!=null){
                                selectedAppAdapter.removeApp(app);
                                availableAppAdapter.addApp(app);
                                selectedApps.remove(packageName);
                                availableApps.put(packageName,app);
                                RecordStore.getInstance().removeRecord(packageName);
                            }
                            else{
                                app=availableApps.get(packageName);
                                selectedAppAdapter.addApp(app);
                                availableAppAdapter.removeApp(app);
                                availableApps.remove(packageName);
                                selectedApps.put(packageName,app);
                                RecordStore.getInstance().addRecord(packageName);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eaglemobi.gamerecorder.selectapp");
        radiant_MainApplication.getBroadcastManager().registerReceiver(selectReceiver, filter);
    }

    /**
     * Builds a lookup from the stored records keyed by package name, then sorts each installed app
     * by whether a record exists. For example, records [A] and apps [A, B, C] give selected [A]
     * and available [B, C]. Both grids keep the order of AppNames, and duplicate record names
     * collapse into one map entry.
     */
    private void loadApps()
    {
        List<AppInfo> allApps=AppNames.getAppList();
        List<AppRecord> records=RecordStore.getInstance().getRecords();
        List<AppInfo> selectedList=new ArrayList<>();
        List<AppInfo> availableList=new ArrayList<>();

        AppInfo app;
        int i;
        int size=records.size();
        Map<String,AppRecord> map=new HashMap<>();
        AppRecord record;
        // The maps are recreated on every call, so entries from an earlier load are dropped.
        selectedApps=new HashMap<>();
        availableApps=new HashMap<>();

        for(i=0;i<size;i++)
        {
            record=records.get(i);
            map.put(record.packageName,record);
        }

        size=allApps.size();

        for(i=0;i<size;i++)
        {
            app=allApps.get(i);
            if(map.get(app.packageName)!=null)
            {
                selectedList.add(app);
                selectedApps.put(app.packageName,app);
            }
            else
            {
                availableList.add(app);
                availableApps.put(app.packageName,app);
            }
        }

        selectedAppAdapter.setApps(selectedList);
        availableAppAdapter.setApps(availableList);
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(radiant_AppSelectActivity.this, getString(R.string.fbintmain));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("tk", "onError:n "+adError.getErrorCode()+" "+adError.getErrorMessage());


                // On an error the dialog stays up for two more seconds before it is dismissed.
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
                // timer from onCreate closes the dialog.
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

    /**
     * Opens the main activity explicitly and then finishes, rather than returning through the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(radiant_AppSelectActivity.this,radiant_MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_app_select);

        // The dialog is shown before the ad request so that it covers the whole loading time.
        // Dialog.dismiss does nothing on a dialog that is already closed, so the timers and the ad
        // callbacks can each call it.
        loadingDialog = new ProgressDialog(radiant_AppSelectActivity.this, R.style.FbAdDialogStyle);
        loadingDialog.setMessage("Loading Ads..");
        loadingDialog.show();

        // Caps the wait at 5000 ms, whatever the ad request does.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();
            }
        }, 5000);
        loadInterstitialAd();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.title_add_apps);
        selectedAppList = findViewById(R.id.applist_chosed);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        selectedAppList.setLayoutManager(layoutManager);
        selectedAppAdapter = new AppListAdapter(2);
        availableAppList = findViewById(R.id.applist_add);
        layoutManager = new GridLayoutManager(this, 4);
        availableAppList.setLayoutManager(layoutManager);
        availableAppAdapter = new AppListAdapter(2);
        // loadApps fills both adapters before they are attached to their lists.
        loadApps();
        selectedAppList.setAdapter(selectedAppAdapter);
        availableAppList.setAdapter(availableAppAdapter);
        // The receiver is registered only after loadApps has created the maps that its handler
        // reads.
        registerSelectReceiver();
        radiant_MainApplication.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops toggles from reaching adapters and maps that belong to a destroyed
        // screen.
        radiant_MainApplication.getBroadcastManager().unregisterReceiver(selectReceiver);
        radiant_MainApplication.unregisterActivity(this);
        loadingDialog.dismiss();
        interstitialAd.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if(id==android.R.id.home)
        {
            onBackPressed();
        }

        // Returns true for every item, so all menu events are treated as handled.
        return true;
    }

}
