/*
 * Lists the apps the launcher can start, and looks up an app's label. getAppList asks the package
 * manager for every activity that answers the main launcher intent. It keeps the first activity
 * found for each package and skips this app's own package. getAppName turns a package name back
 * into its label.
 */
package com.zensavan.maker_screen.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zensavan.maker_screen.model.AppInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppNames {
    /** the launchable apps, each once, this app left out */
    public static List<AppInfo> getAppList() {
        Context context = radiant_MainApplication.getAppContext();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        // an app with several launcher activities is listed once
        Set<String> seen = new HashSet<>();
        // Putting this app's package in the set first keeps it out of the list.
        seen.add(context.getPackageName());
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            // Set.add returns false for a package already seen, so that package's later launcher
            // activities are skipped.
            if (seen.add(packageName)) {
                apps.add(new AppInfo(packageName, info.loadLabel(pm).toString(), info.loadIcon(pm)));
            }
        }
        return apps;
    }

    /** the app's label; the package name once the app is uninstalled */
    public static String getAppName(String packageName) {
        PackageManager pm = radiant_MainApplication.getAppContext().getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
