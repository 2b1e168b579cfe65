/*
 * Holds one recording's row (id, file path, group, date and modified time), moves it through
 * intent extras and orders recordings by date.
 */
package com.zensavan.maker_screen.model;

import android.content.Intent;

/**
 * One recording. Sorts newest first by date.
 */
public class RecordInfo implements Comparable<RecordInfo> {
    public long id;
    public String path;
    /** package of the recorded app; null means the desktop */
    public String groupName;
    public long date;
    public long modifiedTime;

    /**
     * Copies every field, including id, so the target then stands for the same stored row.
     */
    public void copyFrom(RecordInfo other) {
        id = other.id;
        path = other.path;
        groupName = other.groupName;
        date = other.date;
        modifiedTime = other.modifiedTime;
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra("id", id);
        intent.putExtra("path", path);
        intent.putExtra("groupName", groupName);
        intent.putExtra("date", date);
        intent.putExtra("modifiedTime", modifiedTime);
    }

    public static RecordInfo fromIntent(Intent intent) {
        RecordInfo info = new RecordInfo();
        // A missing id extra gives 0, which RecordStore.save treats as a new recording.
        info.id = intent.getLongExtra("id", 0);
        info.path = intent.getStringExtra("path");
        info.groupName = intent.getStringExtra("groupName");
        info.date = intent.getLongExtra("date", 0);
        info.modifiedTime = intent.getLongExtra("modifiedTime", 0);
        return info;
    }

    @Override
    public int compareTo(RecordInfo other) {
        // The arguments are swapped to sort newest first. For dates 200 and 100, Long.compare(100,
        // 200) is below zero, so 200 sorts ahead.
        return Long.compare(other.date, date);
    }
}
