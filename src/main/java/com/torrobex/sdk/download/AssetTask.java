/*
 * One file of a profile for AssetCache to fetch: the cache reads the URL, target path, size and
 * checksum, calls the listener, and ranks the task by its Request and creation time through
 * PriorityOrder. AssetCache.cancelAll sets the cancelled flag from a caller thread, and the
 * worker's download reads it between chunks.
 */
package com.torrobex.sdk.download;

import java.util.Comparator;

/**
 * One file to download into the asset cache: where from, where to, its size and MD5 checksum, and
 * the request that ranks it in the queue.
 */
public class AssetTask {
    private int id = 0;
    private int groupId = 0;
    private long size = 0;
    private String url = null;
    private String path = null;
    private String checksum = null;
    private long createdAt = 0;
    private AssetCache.Listener listener = null;
    /**
     * The default ranks a task that never gets setRequest as inactive with all-zero values.
     */
    private AssetCache.Request request = new AssetCache.Request(false, 0, 0, 0, 0, 0);
    /**
     * Volatile because cancel and isCancelled run on different threads.
     */
    private volatile boolean cancelled = false;

    /**
     * Most urgent first: active placements, then the kind the download strategy prefers, then
     * higher priority, higher sequence, and the older task.
     */
    public static class PriorityOrder implements Comparator<AssetTask> {
        @Override
        public int compare(AssetTask lhs, AssetTask rhs) {
            AssetCache.Request l = lhs.request;
            AssetCache.Request r = rhs.request;
            // An active task sorts ahead of an inactive one.
            if (l.isActive() != r.isActive()) {
                return l.isActive() ? -1 : 1;
            }
            if (l.getImageFirst() != r.getImageFirst()) {
                // Larger first: a task with imageFirst 1 against one with 0 gives 0 − 1 = −1, so
                // it comes first.
                return r.getImageFirst() - l.getImageFirst();
            }
            if (l.getPriority() != r.getPriority()) {
                return r.getPriority() - l.getPriority();
            }
            if (l.getSequence() != r.getSequence()) {
                return r.getSequence() - l.getSequence();
            }
            // Ties fall to the smaller createdAt; a task with no setCreatedAt has 0 and goes ahead
            // of the others.
            return Long.compare(lhs.createdAt, rhs.createdAt);
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The profile the file belongs to.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setListener(AssetCache.Listener listener) {
        this.listener = listener;
    }

    public AssetCache.Listener getListener() {
        return listener;
    }

    public void setRequest(AssetCache.Request request) {
        this.request = request;
    }

    public AssetCache.Request getRequest() {
        return request;
    }

    public int getPriority() {
        return request.getPriority();
    }

    /**
     * Package-private, for AssetCache; nothing clears the flag again.
     */
    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
