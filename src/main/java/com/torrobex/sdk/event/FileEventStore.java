package com.torrobex.sdk.event;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.FileUtils;
import com.torrobex.sdk.util.HttpClient;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appends events, one JSON per line, to a file in dir. A flush turns that file into a batch and
 * posts every batch as {"events": [...]} to the upload URL, deleting each batch the server took.
 * Without an upload URL the events stay in the file.
 */
public class FileEventStore implements EventStore {
    private File dir = null;
    private String uploadUrl = null;

    public FileEventStore(File dir, String uploadUrl) {
        this.dir = dir;
        this.uploadUrl = uploadUrl;
    }

    @Override
    public synchronized void add(String event) throws IOException {
        if (!FileUtils.writeFileOrAppend(new File(dir, "events").getPath(), event + "\n", true)) {
            throw new IOException("event not stored");
        }
    }

    @Override
    public void flush() throws Exception {
        if (uploadUrl == null) {
            return;
        }
        synchronized (this) {
            File events = new File(dir, "events");
            if (events.exists() && !events.renameTo(new File(dir, "batch_" + System.currentTimeMillis()))) {
                throw new IOException("events not moved to a batch");
            }
        }
        File[] batches = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("batch_");
            }
        });
        for (int i = 0; batches != null && i < batches.length; ++i) {
            JSONArray array = new JSONArray();
            for (String line : FileUtils.readFile(batches[i].getPath(), "\n", "UTF-8").split("\n")) {
                if (line.length() > 0) {
                    array.put(new JSONObject(line));
                }
            }
            JSONObject body = new JSONObject();
            body.put("events", array);
            if (!new HttpClient(SdkSettings.isDevelop).postJsonWithRetry(uploadUrl, body, null, 2)) {
                throw new IOException("upload failed");
            }
            batches[i].delete();
        }
    }
}
