package com.torrobex.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The one directory that asset downloads are written to, checked in and played from.
 */
public class FileCacheHelper {
    private static FileCacheHelper instance = null;

    private String cacheDir = null;

    public static synchronized FileCacheHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FileCacheHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Downloads live on the external storage, so they count only while it is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private FileCacheHelper(Context context) {
        File root = context.getExternalCacheDir();
        if (root == null) {
            root = context.getCacheDir();
        }
        File dir = new File(root, "assets");
        dir.mkdirs();
        cacheDir = dir.getAbsolutePath() + File.separator;
    }

    /**
     * Ends with a separator, so a file name is appended directly.
     */
    public String getCacheDir() {
        return cacheDir;
    }

    public String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
