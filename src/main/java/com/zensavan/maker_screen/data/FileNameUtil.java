package com.zensavan.maker_screen.data;

import com.zensavan.maker_screentest.radiant_MainApplication;

import java.io.File;

public class FileNameUtil {
    /** name with extension: /a/b/video.mp4 gives video.mp4 */
    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /** name without extension: /a/b/video.mp4 gives video */
    public static String getDisplayName(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole: .nomedia stays .nomedia, and a.b.mp4
        // gives a.b.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** the recordings folder in the app's external files dir, created when missing, ending in a separator */
    public static String getVideoDir() {
        File dir = new File(radiant_MainApplication.getAppContext().getExternalFilesDir(null), "videos");
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }
}
