/*
 * Keeps SDK settings in two places: three long values in the private SharedPreferences file
 * "SDK_CONFIG", and a JSON metadata record in the file .sdk_cfg under the app's files directory.
 * The constructor creates that directory and reads the file once, so the in-memory Metadata
 * reflects disk from construction on. saveMetadata writes the file first and replaces the
 * in-memory copy only after the write succeeds. The preference accessors read and write through on
 * every call, with no caching.
 */
package com.torrobex.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MetadataCache {

    /**
     * Parsed form of the stored JSON; keys that are absent give 0 or null rather than an error.
     */
    static class Metadata {
        public long updatedTime = 0;
        public String url = null;
        public String md5 = null;

        public static Metadata fromJson(JSONObject obj) {
            Metadata ret = new Metadata();
            ret.updatedTime = obj.optLong("updated_time", 0);
            ret.url = obj.optString("url", null);
            ret.md5 = obj.optString("md5", null);
            return ret;
        }
    }

    private Context context = null;
    private String cacheDir = null;
    private Metadata metadata = null;

    public MetadataCache(Context context) {
        this.context = context;
        // Resolves to the files directory plus /Media/METADATA/ with a trailing slash, which
        // readFile and writeFile rely on when they append a bare file name.
        this.cacheDir = this.context.getFilesDir() + "/Media/" + "METADATA/";

        File dir = new File(this.cacheDir);
        if (!dir.exists())
            dir.mkdirs();

        // A missing or unparsable file leaves metadata null, so getUpdatedTime reports 0 until a
        // save succeeds.
        loadMetadata();
    }

    public boolean isEnabled() {
        // Preference keys are the strings "0", "1" and "2"; any nonzero stored value counts as
        // enabled, and an unset key reads as 0, which means disabled.
        long val = getPrefLong(String.valueOf(0), 0);
        if (val != 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setEnabled(boolean enabled) {
        putPrefLong(String.valueOf(0), enabled ? 1 : 0);
    }

    public long getLastCheckTime() {
        return getPrefLong(String.valueOf(1), 0);
    }

    public void setLastCheckTime(long time) {
        putPrefLong(String.valueOf(1), time);
    }

    public long getRefreshInterval() {
        // Falls back to 60*1000 = 60000 when key "2" was never stored; no method in this class
        // writes that key.
        return getPrefLong(String.valueOf(2), 60*1000);
    }

    private long getPrefLong(String key, long defaultVal) {
        SharedPreferences prefs = this.context.getSharedPreferences("SDK_CONFIG", Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultVal);
    }

    private void putPrefLong(String key, long val) {
        // commit() writes synchronously on the calling thread, so the value is on disk when the
        // setter returns.
        this.context.getSharedPreferences("SDK_CONFIG", Context.MODE_PRIVATE).edit().putLong(key, val).commit();
    }

    public long getUpdatedTime() {
        return metadata != null ? metadata.updatedTime : 0;
    }

    private void loadMetadata() {
        String cfg = readFile(".sdk_cfg");
        if (cfg != null) {
            try {
                metadata = Metadata.fromJson(new JSONObject(cfg));
            } catch(Exception e) {
            }
        }
    }

    public synchronized boolean saveMetadata(JSONObject obj) {
        try {
            Metadata config = Metadata.fromJson(obj);
            if (config == null) {
                return false;
            }
            // The file is written before the field is replaced, so a failed write keeps the
            // previous in-memory metadata and returns false.
            if (!writeFile(".sdk_cfg", obj.toString())) {
                return false;
            }
            metadata = config;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean writeFile(String fileName, String data) {
        BufferedWriter bufWriter = null;
        try {
            String path = this.cacheDir + fileName;
            // Passing false opens the file for overwrite, so each save replaces the whole previous
            // JSON.
            bufWriter = new BufferedWriter(new FileWriter(path, false));
            bufWriter.write(data);
            bufWriter.flush();
            bufWriter.close();
        } catch (Exception e) {
            try {
                if (bufWriter != null) {
                    bufWriter.close();
                }
            } catch (Exception closeError) {
                // the write has failed already
            }
            return false;
        }
        return true;
    }

    private String readFile(String fileName) {
        String ret = null;

        InputStreamReader streamReader = null;
        BufferedReader bufReader = null;
        try {
            String path = this.cacheDir + fileName;
            File file = new File(path);
            if (file.exists()) {
                String line = "";
                StringBuilder builder = new StringBuilder(line);
                // Decodes as UTF-8; readLine strips line breaks, so a multi-line file is joined
                // into one string without separators.
                streamReader = new InputStreamReader(new FileInputStream(file), "UTF8");
                bufReader = new BufferedReader(streamReader);
                while ((line = bufReader.readLine()) != null) {
                    builder.append(line);
                }
                ret = builder.toString();
            }
        } catch (Exception e) {} finally {
            try {
                if (streamReader != null)
                    streamReader.close();

                if (bufReader != null)
                    bufReader.close();
            } catch (Exception e) {}
        }
        // Stays null when the file does not exist or any read error occurs.
        return ret;
    }
}
