/*
 * Keeps the app's SQLite database in records.db, with one table of chosen package names and one
 * table of recordings. One instance is shared through getInstance, which builds a new helper
 * whenever the application context it holds differs from the current one. Chosen apps are read,
 * added and removed by package name. Recordings are read as RecordInfo objects, written by save
 * and removed by id.
 */
package com.zensavan.maker_screen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zensavan.maker_screen.model.AppRecord;
import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: the chosen apps and the recordings.
 */
public class RecordStore extends SQLiteOpenHelper {
    private static RecordStore instance;
    private final Context context;

    private RecordStore(Context context) {
        super(context, "records.db", null, 1);
        this.context = context;
    }

    public static synchronized RecordStore getInstance() {
        Context context = radiant_MainApplication.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new RecordStore(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // packageName is the primary key, so each app is stored at most once.
        db.execSQL("CREATE TABLE apps (packageName TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE videos (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, groupName TEXT, "
                + "date INTEGER, modifiedTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<AppRecord> getRecords() {
        List<AppRecord> records = new ArrayList<>();
        // Rows come back in no stated order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT packageName FROM apps", null);
        while (cursor.moveToNext()) {
            records.add(new AppRecord(cursor.getString(0)));
        }
        cursor.close();
        return records;
    }

    public void addRecord(String packageName) {
        // OR IGNORE makes a repeated package a no-op instead of a constraint error.
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO apps (packageName) VALUES (?)", new Object[]{packageName});
    }

    public void removeRecord(String packageName) {
        getWritableDatabase().execSQL("DELETE FROM apps WHERE packageName = ?", new Object[]{packageName});
    }

    public List<RecordInfo> getVideos() {
        List<RecordInfo> videos = new ArrayList<>();
        // Rows come back unordered, and callers can sort them newest first with
        // RecordInfo.compareTo. A NULL groupName reads back as null, which means the desktop.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, path, groupName, date, modifiedTime FROM videos", null);
        while (cursor.moveToNext()) {
            RecordInfo info = new RecordInfo();
            info.id = cursor.getLong(0);
            info.path = cursor.getString(1);
            info.groupName = cursor.getString(2);
            info.date = cursor.getLong(3);
            info.modifiedTime = cursor.getLong(4);
            videos.add(info);
        }
        cursor.close();
        return videos;
    }

    /** inserts a new recording (id 0) and sets its id, or updates the stored one */
    public void save(RecordInfo info) {
        ContentValues values = new ContentValues();
        values.put("path", info.path);
        values.put("groupName", info.groupName);
        values.put("date", info.date);
        values.put("modifiedTime", info.modifiedTime);
        // AUTOINCREMENT ids start at 1, so id 0 never names a stored row and marks a recording
        // that has not been saved yet.
        if (info.id == 0) {
            // The new row id is written back into info, so a second save of the same object
            // updates the row instead of inserting it again.
            info.id = getWritableDatabase().insert("videos", null, values);
        } else {
            getWritableDatabase().update("videos", values, "id = ?", new String[]{String.valueOf(info.id)});
        }
    }

    public void deleteRecord(RecordInfo info) {
        getWritableDatabase().delete("videos", "id = ?", new String[]{String.valueOf(info.id)});
    }
}
