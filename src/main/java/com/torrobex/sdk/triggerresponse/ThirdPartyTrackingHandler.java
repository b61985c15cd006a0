package com.torrobex.sdk.triggerresponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.FileUtils;
import com.torrobex.sdk.util.HttpClient;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues each tracking URL as a file in the tracking directory, then sends and deletes the queued
 * files in the background, so URLs written while offline are sent on a later flush.
 */
public class ThirdPartyTrackingHandler extends TriggerResponse {
    // Counts the batches written, so that two in one millisecond get files of their own.
    private static final AtomicLong BATCHES = new AtomicLong();
    private String[] urls = null;

    public ThirdPartyTrackingHandler() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeFields(out);
        out.writeStringArray(urls);
    }

    public ThirdPartyTrackingHandler(Parcel in) {
        readFields(in);
        urls = in.createStringArray();
    }

    public static final Parcelable.Creator<ThirdPartyTrackingHandler> CREATOR =
            new Parcelable.Creator<ThirdPartyTrackingHandler>() {
                @Override
                public ThirdPartyTrackingHandler createFromParcel(Parcel source) {
                    return new ThirdPartyTrackingHandler(source);
                }

                @Override
                public ThirdPartyTrackingHandler[] newArray(int size) {
                    return new ThirdPartyTrackingHandler[size];
                }
            };

    @Override
    public boolean parseConfig(boolean isDebug, JSONObject config) throws JSONException {
        if (false == super.parseConfig(isDebug, config)) {
            return false;
        }

        // "value" may be a JSON array of URLs or a single string. An empty string gives an empty
        // array, so execute returns early.
        if (config.has("value")) {
            JSONArray urlsRaw = config.optJSONArray("value");
            if (urlsRaw != null) {
                urls = new String[urlsRaw.length()];
                for (int i = 0; i < urlsRaw.length(); ++i) {
                    urls[i] = urlsRaw.optString(i);
                }
            } else {
                value = config.getString("value");
                if (!StringUtils.isEmpty(value)) {
                    urls = new String[1];
                    urls[0] = value;
                } else {
                    urls = new String[0];
                }
            }
        }

        return true;
    }

    @Override
    public String getValue() {
        return Arrays.toString(urls);
    }

    @Override
    public void execute(final TriggerHost triggerHost) {
        if (null == triggerHost) {
            return;
        }
        if (urls == null || urls.length == 0) {
            triggerHost.release();
            return;
        }

        //write the tracking url to file
        final String trackingDir = triggerHost.getTrackingDir().getAbsolutePath();
        // Uses the same lock as listFilesWithPrefix, so a flush lists files either before or after
        // this whole batch is written.
        synchronized (triggerHost.getSource()) {
            long batch = BATCHES.incrementAndGet();
            for (int i = 0; i < urls.length; i++) {
                String url = urls[i];
                if (!StringUtils.isEmpty(url)) {
                    // The name is prefix + millis + "_" + batch + "_" + index. For example, prefix
                    // "t_" at time 1000 gives "t_1000_5_0" and "t_1000_5_1". The batch and index
                    // keep names from the same millisecond distinct.
                    String fileName = 
                       new StringBuilder().append(triggerHost.getPrefix()).
                            append(System.currentTimeMillis()).append("_").append(batch)
                            .append("_").append(i).toString();
                    // append the time as the ce_et query parameter
                    String fileContent;
                    if (url.indexOf("?") != -1) {
                        fileContent = new StringBuilder().append(url).append("&ce_et=")
                                .append(System.currentTimeMillis()).toString();
                    } else {
                        fileContent = new StringBuilder().append(url).append("?ce_et=")
                                .append(System.currentTimeMillis()).toString();
                    }

                    FileUtils.writeFile(new StringBuilder().append(trackingDir).append("/")
                            .append(fileName).toString(), fileContent);
                    if (debug) {
                        Logger.warn("tracking write fileName[%s] content[%s]", fileName,
                                fileContent);
                    }
                }
            }
        }

        flushCachedTracking(debug, triggerHost);
    }

    /**
     * Returns without submitting work if the host is disabled. Otherwise the host is released when
     * the background task ends, even after an exception.
     */
    public static void flushCachedTracking(final boolean isDebug, final TriggerHost triggerHost) {
        if (null == triggerHost) {
            return;
        }
        if (!triggerHost.isEnabled()) {
            if (isDebug) {
                Logger.warn("tracking network not available");
            }
            return;
        }
        triggerHost.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                HttpClient client = null;
                try {
                    File[] trackingFiles;
                    Object lock = triggerHost.getSource();
                    File trackingDir = triggerHost.getTrackingDir();

                    // Lists again after each pass, so files written during sending are also
                    // flushed. The loop ends only when no prefixed file remains.
                    while (null != (trackingFiles = listFilesWithPrefix(trackingDir, lock, triggerHost.getPrefix()))
                            && trackingFiles.length != 0) {
                        for (File file : trackingFiles) {
                            String fileContent = FileUtils.readFile(file.getAbsolutePath(), "", "UTF-8");
                            client = new HttpClient(isDebug);
                            client.setReadTimeout(20000);
                            client.setRetryDelay(5000L);
                            // Up to 3 attempts, 5 s apart, with a 20 s read timeout. The file is
                            // deleted after this call returns, whatever the outcome.
                            client.getWithRetry(fileContent, null, 3);
                            file.delete();

                            if (isDebug) {
                                Logger.warn("tracking delete file[%s] content[%s]", file.getName(),
                                        fileContent);
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (SdkSettings.isDevelop) {
                        Logger.error(ex);
                    }
                } finally {
                    triggerHost.release();
                }
            }
        });
    }

    /**
     * Only files starting with the host's prefix are returned. listFiles yields null if the
     * directory cannot be read, which ends the flush loop.
     */
    private static File[] listFilesWithPrefix(final File dir, Object lock, final String prefix) {
        File[] result = null;
        synchronized (lock) {
            result = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix) ? true : false;
                }
            });
        }
        return result;
    }
}
