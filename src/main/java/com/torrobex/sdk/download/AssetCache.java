/*
 * Callers hand tasks to enqueue, which filters them under the object's lock and posts one drain
 * run to the single worker thread per accepted task. Each drain run takes one task, marks it
 * running, downloads it with retries on network errors and reports through the task's Listener.
 * onQueued and a LIMIT error are reported on the enqueuing thread; onStart, onComplete and the
 * other errors are reported on the worker thread. The queue, running, baseUrl and both limits are
 * shared between callers and the worker and are read and changed under the lock, except that
 * download works outside it. purge, which beginBatch calls, spares the running task's files.
 */
package com.torrobex.sdk.download;

import android.content.Context;

import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.AssetConfig;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The asset download queue. One worker thread takes the most urgent task, fetches its URL over
 * HTTP into a temporary file, checks the size and the MD5 checksum and moves the file into the
 * cache directory. Files beyond the disk limit are purged, the oldest first.
 */
public class AssetCache {
    /**
     * Codes passed to Listener.onError; download reports success as 0, which is none of them.
     */
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_HTTP = 2;
    public static final int ERROR_SIZE = 3;
    public static final int ERROR_CHECKSUM = 4;
    public static final int ERROR_CANCELLED = 5;
    public static final int ERROR_STORAGE = 6;
    public static final int ERROR_LIMIT = 7;

    public interface Listener {
        public void onQueued(AssetTask task);
        public void onStart(AssetTask task);
        public void onComplete(AssetTask task);
        public void onError(AssetTask task, int error);
    }

    /**
     * How a download ranks (see AssetTask.PriorityOrder): whether its placement is active, whether
     * its kind is the one the download strategy prefers (1), the profile's priority and its
     * sequence; the slot's mask takes no part. A download that fails to connect is tried again up
     * to retries times.
     */
    public static class Request {
        private boolean active = false;
        private int priority = 0;
        private int imageFirst = 0;
        private int sequence = 0;
        /**
         * Read directly by the drain: extra attempts after a first ERROR_NETWORK.
         */
        private int retries = 0;

        public Request(boolean active, int mask, int priority, int imageFirst, int sequence, int retries) {
            this.active = active;
            this.priority = priority;
            this.imageFirst = imageFirst;
            this.sequence = sequence;
            this.retries = retries;
        }

        public boolean isActive() {
            return active;
        }

        public int getPriority() {
            return priority;
        }

        public int getImageFirst() {
            return imageFirst;
        }

        public int getSequence() {
            return sequence;
        }
    }

    /**
     * Ordered by AssetTask.PriorityOrder, so poll returns the most urgent waiting task.
     */
    private final PriorityQueue<AssetTask> queue = new PriorityQueue<AssetTask>(10, new AssetTask.PriorityOrder());
    /**
     * One thread, so at most one download runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The task the worker is downloading, or null; guarded by the lock.
     */
    private AssetTask running = null;
    private File dir = null;
    // bytes of downloads waiting at one time, and bytes the cache directory keeps
    private long memoryLimit = 0;
    private long diskLimit = 0;
    // relative asset URLs resolve against it
    private String baseUrl = null;

    public AssetCache(Context context, long memoryLimit, long diskLimit) {
        this.dir = new File(FileCacheHelper.getInstance(context).getCacheDir());
        this.memoryLimit = memoryLimit;
        this.diskLimit = diskLimit;
    }

    /**
     * A task for a file already queued or downloading is dropped, and so is one that would take
     * the queue over its memory limit.
     */
    public synchronized void enqueue(AssetTask task) {
        // The sum counts the new task and every waiting one, but not the running one: with a limit
        // of 1000 and 600 bytes waiting, a 500-byte task gives 1100 and is refused.
        long queued = task.getSize();
        for (AssetTask other : queue) {
            // A duplicate is dropped without any listener call.
            if (other.getPath().equals(task.getPath())) {
                return;
            }
            queued += other.getSize();
        }
        if (running != null && running.getPath().equals(task.getPath())) {
            return;
        }
        if (queued > memoryLimit) {
            notifyError(task, ERROR_LIMIT);
            return;
        }
        queue.add(task);
        if (task.getListener() != null) {
            task.getListener().onQueued(task);
        }
        // One drain run per accepted task; the runs left over after cancelAll find the queue empty
        // and return.
        worker.execute(drain);
    }

    public void enqueueAll(PriorityQueue<AssetTask> tasks) {
        AssetTask task;
        // Empties the given queue; tasks go in one by one, each with its own checks.
        while ((task = tasks.poll()) != null) {
            enqueue(task);
        }
    }

    /**
     * Ids of the profiles with a download waiting or running.
     */
    public synchronized Set<Integer> getPending() {
        Set<Integer> ids = new HashSet<Integer>();
        for (AssetTask task : queue) {
            // A set, so a profile with several files appears once.
            ids.add(task.getGroupId());
        }
        if (running != null) {
            ids.add(running.getGroupId());
        }
        return ids;
    }

    /**
     * Drops every waiting download and stops the running one.
     */
    public synchronized void cancelAll() {
        queue.clear();
        if (running != null) {
            // Only sets a flag; download notices it at its next chunk, and the task then ends with
            // ERROR_CANCELLED.
            running.cancel();
        }
    }

    /**
     * Makes room on disk before a new batch of downloads.
     */
    public void beginBatch() {
        purge();
    }

    public synchronized void purge() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Oldest last-modified time first, so the oldest files are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Deletes only until the total fits: three 400-byte files with a 1000-byte limit total
        // 1200, and deleting the oldest leaves 800.
        for (int i = 0; i < files.length && total > diskLimit; ++i) {
            // A prefix match, so both the running task's target and its ".part" file are skipped.
            if (running == null || !files[i].getPath().startsWith(running.getPath())) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }

    public synchronized void updateAssets(AssetConfig config) {
        // A null config clears the base, and task URLs must then be absolute.
        baseUrl = config == null ? null : config.getUrl();
    }

    public synchronized void updateSettings(AdResponse.AssetSettings settings) {
        // Null settings keep the current limits.
        if (settings != null) {
            memoryLimit = settings.getMemoryLimit();
            diskLimit = settings.getDiskLimit();
        }
    }

    public static String describeError(int error) {
        switch (error) {
        case ERROR_NETWORK:
            return "NETWORK";
        case ERROR_HTTP:
            return "HTTP";
        case ERROR_SIZE:
            return "SIZE";
        case ERROR_CHECKSUM:
            return "CHECKSUM";
        case ERROR_CANCELLED:
            return "CANCELLED";
        case ERROR_STORAGE:
            return "STORAGE";
        case ERROR_LIMIT:
            return "LIMIT";
        default:
            return "UNKNOWN";
        }
    }

    private final Runnable drain = new Runnable() {
        @Override
        public void run() {
            AssetTask task;
            // Taking the task and marking it running in one locked step keeps enqueue, getPending
            // and purge from missing it in between.
            synchronized (AssetCache.this) {
                task = queue.poll();
                running = task;
            }
            if (task == null) {
                return;
            }
            if (task.getListener() != null) {
                task.getListener().onStart(task);
            }
            int error = download(task);
            // Only network failures are retried: retries set to 2 allows up to three attempts,
            // while HTTP, size, checksum, storage and cancel errors end at once.
            for (int i = 0; error == ERROR_NETWORK && i < task.getRequest().retries; ++i) {
                error = download(task);
            }
            // Cleared before the callbacks, so a listener can enqueue the same path again.
            synchronized (AssetCache.this) {
                running = null;
            }
            if (error != 0) {
                notifyError(task, error);
            } else if (task.getListener() != null) {
                task.getListener().onComplete(task);
            }
        }
    };

    private void notifyError(AssetTask task, int error) {
        if (SdkSettings.isDevelop) {
            Logger.warn("Download[%d][%s] failed [%s]", task.getId(), task.getUrl(), describeError(error));
        }
        if (task.getListener() != null) {
            task.getListener().onError(task, error);
        }
    }

    /**
     * 0 once the file is in place, else the error.
     */
    private int download(AssetTask task) {
        // Bytes land in "<path>.part" and reach the target path only after every check has passed.
        File part = new File(task.getPath() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            String base;
            // Read under the lock once, so a concurrent updateAssets can't change it mid-download.
            synchronized (this) {
                base = baseUrl;
            }
            URL url = base != null ? new URL(new URL(base), task.getUrl()) : new URL(task.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status but 200 ends the attempt without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_HTTP;
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = conn.getInputStream();
            try {
                out = new FileOutputStream(part);
            } catch (IOException e) {
                return ERROR_STORAGE;
            }
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                // Checked once per chunk of up to 8192 bytes.
                if (task.isCancelled()) {
                    return ERROR_CANCELLED;
                }
                out.write(buf, 0, n);
                md5.update(buf, 0, n);
            }
            // Closed before the length is read, so every written byte is counted.
            out.close();
            // The size must match exactly.
            if (part.length() != task.getSize()) {
                return ERROR_SIZE;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            // An empty or null checksum skips the check; otherwise the lower-case hex digest is
            // compared without regard to case.
            if (!StringUtils.isEmpty(task.getChecksum()) && !hex.toString().equalsIgnoreCase(task.getChecksum())) {
                return ERROR_CHECKSUM;
            }
            return part.renameTo(new File(task.getPath())) ? 0 : ERROR_STORAGE;
        } catch (Exception e) {
            // Any other exception, from a malformed URL to a dropped connection, counts as a
            // network error and is retried.
            return ERROR_NETWORK;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // nothing more to do with a stream that is going away
            }
            if (conn != null) {
                conn.disconnect();
            }
            // Runs on every outcome; after a successful rename no part file is left to delete.
            part.delete();
        }
    }
}
