package com.zensavan.maker_screen.model;

import android.graphics.Bitmap;

/**
 * What a recording's row shows: its first frame, duration and file size as text.
 */
public class VideoThumbnail {
    /**
     * Cache key in RecordManager.
     */
    public long videoId;
    /**
     * Null when the file could not be read as a video.
     */
    public Bitmap bitmap;
    public String duration;
    public String size;

    public VideoThumbnail(long videoId, Bitmap bitmap, String duration, String size) {
        this.videoId = videoId;
        this.bitmap = bitmap;
        this.duration = duration;
        this.size = size;
    }
}
