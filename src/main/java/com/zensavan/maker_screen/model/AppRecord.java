package com.zensavan.maker_screen.model;

/**
 * A chosen app, as kept in the record store.
 */
public class AppRecord {
    /**
     * Primary key of the apps table.
     */
    public String packageName;

    public AppRecord(String packageName) {
        this.packageName = packageName;
    }
}
