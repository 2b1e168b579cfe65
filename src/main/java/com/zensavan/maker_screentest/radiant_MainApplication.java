/*
 * Holds process-wide static state that the activities and the recording service share: the
 * application context, a local broadcast manager, a private preferences file, the list of live
 * activities, the recording settings, the screen projection and the display size. onCreate fills
 * in the context, the broadcast manager and the preferences, so their getters return null until it
 * has run. Activities register and unregister themselves so that finishAllActivities can close
 * every one still open.
 */
package com.zensavan.maker_screentest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjection;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screen.data.RecordStore;
import com.zensavan.maker_screentest.radiant_service.radiant_RecordService;

import java.util.ArrayList;
import java.util.List;

public class radiant_MainApplication extends Application
{

    private static LocalBroadcastManager broadcastManager;

    private static SharedPreferences appPreferences;

    /**
     * Holds activities in registration order, with no duplicates; it is replaced wholesale by
     * finishAllActivities.
     */
    private static List<Activity> activities = new ArrayList<>();

    private static Context appContext;

    public static final RecordInfo recorderConfig = new RecordInfo();
    public static boolean initialized = false;

    public static radiant_RecordService recordService;

    public static MediaProjection mediaProjection;
    public static int displayWidth;
    public static int displayHeight;
    public static int displayDensity;

    public static RemoteViews notificationViewSmall;
    public static RemoteViews notificationViewLarge;

    public static Context getAppContext()
    {
        return appContext;
    }

    public static void registerActivity(Activity activity)
    {
       // indexOf compares with equals, so registering the same activity twice adds it once.
       if(activities.indexOf(activity)==-1)
       {
           activities.add(activity);
       }
    }

    public static void startRecordService()
    {
        // The service is started only while recordService holds no instance; otherwise this call
        // does nothing.
        if(recordService==null)
        {
            appContext.startService(new Intent(appContext, radiant_RecordService.class));
        }
    }

    public static void unregisterActivity(Activity activity)
    {
        // Removing by index avoids a second search; an activity that was never registered leaves
        // the list unchanged.
        int idx=activities.indexOf(activity);
        if(idx!=-1)
        {
            activities.remove(idx);
        }
    }

    public static LocalBroadcastManager getBroadcastManager()
    {
        return broadcastManager;
    }

    public static SharedPreferences getAppPreferences()
    {
        return appPreferences;
    }

    public static void finishAllActivities()
    {
        for(int i=0;i<activities.size();i++)
        {
            activities.get(i).finish();
        }

        // The old list is swapped for an empty one, so when the finished activities later call
        // unregisterActivity from onDestroy they find nothing to remove.
        activities=new ArrayList<>();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The application context outlives every activity, so keeping it in a static field does
        // not hold any screen in memory.
        appContext=getApplicationContext();

        // creates the shared record store
        RecordStore.getInstance();

        broadcastManager= LocalBroadcastManager.getInstance(appContext);
        // In private mode the file is readable only by this app.
        appPreferences=appContext.getSharedPreferences("easyrecorder",Context.MODE_PRIVATE);
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();

    }

    // broadcasts stay inside the app through the local manager
    @Override
    public void sendBroadcast(Intent intent)
    {
        broadcastManager.sendBroadcast(intent);
    }
}
