package com.torrobex.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class MetadataStore {

    static class CachedConfig {

        public long updatedTime = 0;
        public String url = null;
        public String md5 = null;

        public static CachedConfig fromJson(JSONObject json) {
            CachedConfig config = new CachedConfig();
            config.updatedTime = json.optLong("updated_time", 0);
            config.url = json.optString("url", null);
            config.md5 = json.optString("md5", null);
            return config;
        }
    }

    private Context context = null;
    private String metadataDir = null;

    private CachedConfig cachedConfig = null;

    public MetadataStore(Context context) {
        this.context = context;
        this.metadataDir = this.context.getFilesDir() + "/Media/METADATA/";

        File metadataFolder = new File(this.metadataDir);
        if (!metadataFolder.exists()) {
            metadataFolder.mkdirs();
        }

        //load config from file
        this.loadConfig();
    }

    public boolean isEnabled() {
        return (this.readLong(String.valueOf(0), 0) != 0);
    }

    public void setEnabled(boolean enabled) {
        this.writeLong(String.valueOf(0), (enabled) ? 1 : 0);
    }

    public long getLastCheckTime() {
        return this.readLong(String.valueOf(1), 0);
    }

    public void setLastCheckTime(long now) {
        this.writeLong(String.valueOf(1), now);
    }

    public long getRetryInterval() {
        return this.readLong(String.valueOf(2), 60000);
    }

    private long readLong(String key, long def) {
        SharedPreferences pref =
            this.context.getSharedPreferences("SDK_CONFIG", Context.MODE_PRIVATE);
        return pref.getLong(key, def);
    }

    private void writeLong(String key, long value) {
        this.context.getSharedPreferences("SDK_CONFIG", Context.MODE_PRIVATE)
            .edit()
            .putLong(key, value)
            .commit();
    }

    public long getUpdatedTime() {
        return (this.cachedConfig != null) ? this.cachedConfig.updatedTime : 0L;
    }

    private void loadConfig() {
        String response = this.readFile(".sdk_cfg");
        if (response != null) {
            try {
                JSONObject config = new JSONObject(response);
                this.cachedConfig = CachedConfig.fromJson(config);
            } catch (Exception e) { }
        }
    }

    public synchronized boolean saveConfig(JSONObject json) {
        boolean ok = true;
        try {
            CachedConfig config = CachedConfig.fromJson(json);
            if (config != null) {
                ok = this.writeFile(".sdk_cfg", json.toString());
                if (ok) {
                    this.cachedConfig = config;
                }
            } else {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    private boolean writeFile(String fileName, String content) {
        boolean ok = true;
        BufferedWriter destFile = null;

        try {
            final String tp = this.metadataDir + fileName;
            destFile = new BufferedWriter(new FileWriter(tp, false));
            destFile.write(content);
            destFile.flush();
            destFile.close();
        } catch (Exception e) {
            ok = false;
            try {
                if (destFile != null) {
                    destFile.close();
                }
            } catch (Exception closeError) {
                // the write has failed already
            }
        }

        return ok;
    }

    private String readFile(String fileName) {
        String result = null;

        InputStreamReader fReader = null;
        BufferedReader bReader = null;

        try {
            final String fileToRead = this.metadataDir + fileName;
            final File file = new File(fileToRead);
            if (file.exists()) {
                String cLine = "";
                final StringBuilder stringBuilder = new StringBuilder("");

                fReader = new InputStreamReader(new FileInputStream(file), "UTF8");
                bReader = new BufferedReader(fReader);
                while ((cLine = bReader.readLine()) != null) {
                    stringBuilder.append(cLine);
                }

                result = stringBuilder.toString();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fReader != null) {
                    fReader.close();
                }
                if (bReader != null) {
                    bReader.close();
                }
            } catch (Exception e) {}
        }

        return result;
    }
}
