package com.torrobex.sdk.layout;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads the UI's own images (buttons, masks, shadows, equalizer) by file name from the images
 * folder that ships in the library beside this class.
 */
public class AdConfig {
    private static AdConfig instance = null;

    private final Resources resources;
    private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public synchronized static AdConfig getInstance(Activity activity) {
        if (null == instance) {
            instance = new AdConfig(activity.getApplicationContext().getResources());
        }

        return instance;
    }

    private AdConfig(Resources resources) {
        this.resources = resources;
    }

    /**
     * Each call returns a new drawable over the shared bitmap, so views never share drawable
     * state. A file that is not there gives null.
     */
    public synchronized Drawable getDrawable(String name) {
        Bitmap bitmap = bitmaps.get(name);

        if (bitmap == null) {
            InputStream in = AdConfig.class.getResourceAsStream("images/" + name);
            if (in == null) {
                return null;
            }

            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to release
                }
            }

            if (bitmap == null) {
                return null;
            }
            bitmaps.put(name, bitmap);
        }

        return new BitmapDrawable(resources, bitmap);
    }
}
