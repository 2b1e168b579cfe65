package com.zensavan.maker_screen.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import com.zensavan.maker_screen.model.RecordInfo;
import com.zensavan.maker_screen.model.VideoThumbnail;
import com.zensavan.maker_screen.ui.VideoAdapter;
import com.zensavan.maker_screentest.radiant_MainApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * App icons and the recordings' thumbnails. The cache is only touched on the main thread.
 */
public class RecordManager {
    /**
     * Rebuilt by getInstance when the application context changes.
     */
    private static RecordManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, VideoThumbnail> thumbnails = new HashMap<>();

    private RecordManager(Context context) {
        this.context = context;
    }

    public static synchronized RecordManager getInstance() {
        Context context = radiant_MainApplication.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new RecordManager(context);
        }
        return instance;
    }

    /** the app's icon; the default icon once the app is uninstalled */
    public Drawable getAppIcon(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }

    /**
     * Returns the cached thumbnail, or null; then one is made on a worker thread and handed to
     * holder.bindThumbnail on the main thread.
     */
    public VideoThumbnail loadThumbnail(final RecordInfo video, final VideoAdapter.VideoHolder holder) {
        // Read on the main thread only; the worker never touches the map.
        VideoThumbnail thumbnail = thumbnails.get(video.id);
        if (thumbnail == null) {
            // Copied into finals so the worker uses these values, whatever happens to video later.
            final long id = video.id;
            final String path = video.path;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final VideoThumbnail made = makeThumbnail(id, path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cached on the main thread, keeping the map single-threaded.
                            thumbnails.put(id, made);
                            holder.bindThumbnail(made);
                        }
                    });
                }
            }).start();
        }
        return thumbnail;
    }

    private VideoThumbnail makeThumbnail(long id, String path) {
        Bitmap frame = null;
        String duration = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The frame at time 0 stands for the recording.
            frame = retriever.getFrameAtTime(0);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (Exception e) {
            // a file that is not a readable video gets no frame
        }
        // The duration metadata is in milliseconds: "93500" gives 93 seconds, shown as 01:33. It
        // is 0 when unreadable.
        long seconds = duration == null ? 0 : Long.parseLong(duration) / 1000;
        return new VideoThumbnail(id, frame, DateUtils.formatElapsedTime(seconds),
                Formatter.formatFileSize(context, new File(path).length()));
    }

    /**
     * Drops the cached thumbnail of a recording that is gone.
     */
    public void removeThumbnail(long id) {
        thumbnails.remove(id);
    }

    /** the recording's file changed: its thumbnail is made again on the next bind */
    public void markUpdated(long id) {
        thumbnails.remove(id);
    }
}
