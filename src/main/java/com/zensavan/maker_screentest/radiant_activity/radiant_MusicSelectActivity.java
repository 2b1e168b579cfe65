/*
 * Lets the user pick one clip from the device's audio. When read access to external storage is
 * granted, the media store is queried sorted by title, and the cursor feeds a two-line list of
 * title and artist. Otherwise the permission is requested, and the list is loaded once it is
 * granted. A tap broadcasts addbgm with the clip's fields and closes the screen. The cursor stays
 * open while the screen lives and is closed on destroy.
 */
package com.zensavan.maker_screentest.radiant_activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zensavan.maker_screen.R;
import com.zensavan.maker_screentest.radiant_MainApplication;

/**
 * Lists the device's audio; a tap hands the clip to the edit screen and closes.
 */
public class radiant_MusicSelectActivity extends AppCompatActivity {
    /**
     * This order fixes the column indexes read on a tap: 0 id, 1 title, 2 artist, 3 duration, 4
     * path. CursorAdapter also needs the _id column.
     */
    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
    };

    private ListView musicList;
    private Cursor cursor;

    private void loadMusic() {
        cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS, null, null, MediaStore.Audio.Media.TITLE);
        // Flags 0: the adapter neither observes nor requeries the cursor.
        musicList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiant_activity_music_select);
        radiant_MainApplication.registerActivity(this);
        musicList = findViewById(R.id.ams_list_music);
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match cursor rows one to one, so moving to the position reaches
                // the tapped clip.
                cursor.moveToPosition(position);
                // The extra names match BgmInfo's fields.
                Intent intent = new Intent("com.eaglemobi.gamerecorder.addbgm");
                intent.putExtra("id", cursor.getInt(0));
                intent.putExtra("name", cursor.getString(1));
                intent.putExtra("artist", cursor.getString(2));
                intent.putExtra("duration", cursor.getInt(3));
                intent.putExtra("path", cursor.getString(4));
                radiant_MainApplication.getBroadcastManager().sendBroadcast(intent);
                finish();
            }
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadMusic();
        } else {
            // If the permission is refused, the list stays empty.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an interrupted request comes back with no results
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMusic();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is null when the music list was never loaded.
        if (cursor != null) {
            cursor.close();
        }
        radiant_MainApplication.unregisterActivity(this);
    }
}
