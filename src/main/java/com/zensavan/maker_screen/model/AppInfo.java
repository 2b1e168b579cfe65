/*
 * Pairs a package name with its display label and icon, as filled in by AppNames.getAppList.
 */
package com.zensavan.maker_screen.model;

import android.graphics.drawable.Drawable;

/**
 * A launchable app.
 */
public class AppInfo {
    public String packageName;
    public String name;
    public Drawable icon;

    public AppInfo(String packageName, String name, Drawable icon) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
    }
}
