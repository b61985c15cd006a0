/*
 * Decodes image files into bitmaps on one background thread and keeps them in a memory-bounded LRU
 * cache keyed by the caller's key. load() answers a cache hit at once on the calling thread. On a
 * miss it calls onLoading, queues the request and submits a task that drains the shared queue,
 * decoding and caching each file and calling back on the worker thread. The ImageView overload
 * wraps this and posts the result to the main thread when it arrives elsewhere.
 */
package com.torrobex.sdk.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {
    public interface LoadRequest {
        public String getKey();
        public String getFilePath();
        public void onLoading();
        public void onLoaded(Bitmap bmp);
        /**
         * Called on the loader's worker thread when the file cannot be decoded.
         */
        public void onFailed();
    }

    private ConcurrentLinkedQueue<LoadRequest> pendingRequests = new ConcurrentLinkedQueue<BitmapLoader.LoadRequest>();

    /**
     * The budget is one eighth of the maximum heap in bytes, and sizeOf counts each bitmap in
     * bytes (row bytes times height), so the units match; e.g. a 256 MB heap gives 32 MB.
     */
    private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().maxMemory()/8) {
        protected int sizeOf(String key, Bitmap bmp) {
            return bmp.getRowBytes() * bmp.getHeight();
        }
    };

    private ExecutorService executor = null;

    public BitmapLoader() {
        // With one worker, requests are decoded one at a time in queue order.
        executor = Executors.newSingleThreadExecutor();
    }

    class LoadTask implements Runnable {

        @Override
        public void run() {
            // Keep draining the queue even after a failed decode
            while (true) {
                try {
                    LoadRequest loadReq;
                    // Each task drains everything queued, so a task submitted after an earlier one
                    // emptied the queue finds nothing and returns.
                    while ((loadReq = pendingRequests.poll()) != null) {
                        String key = loadReq.getKey();
                        // Checked again here, because an earlier request for the same key may have
                        // been decoded since this one was queued.
                        Bitmap bmp = getCached(key);
                        if (bmp == null) {
                            bmp = BitmapFactory.decodeFile(loadReq.getFilePath());
                            if (bmp != null) {
                                bitmapCache.put(key, bmp);
                            }
                        }
                        if (bmp != null) {
                            loadReq.onLoaded(bmp);
                        } else {
                            loadReq.onFailed();
                        }
                    }
                    // Reached only when the queue is empty; an OutOfMemoryError or exception
                    // caught below sends the loop back to poll the remaining requests.
                    return;
                } catch (OutOfMemoryError oome) {
                } catch (Exception e) {
                }
            }
        }
    };

    public Bitmap getCached(String key) {
        Bitmap cached = bitmapCache.get(key);
        // A recycled bitmap counts as a miss, so its file is decoded again.
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        return null;
    }

    public void load(LoadRequest loadReq) {
        // Callers are serialized here. On a hit, onLoaded runs synchronously on the caller's
        // thread, and onLoading is never called.
        synchronized(this) {
            String key = loadReq.getKey();
            Bitmap cached = getCached(key);
            if (cached != null) {
                loadReq.onLoaded(cached);
                return;
            }

            loadReq.onLoading();
            pendingRequests.add(loadReq);
            executor.execute(new LoadTask());
        }
    }

    /**
     * Shows the file's bitmap, cached under the key, in the view: at once when it comes on the
     * main thread, else posted to it. A file that does not decode leaves the view as it is.
     */
    public void load(final String key, final String path, final ImageView view) {
        // Built on the main looper, so this method can be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        load(new LoadRequest() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getFilePath() {
                return path;
            }

            @Override
            public void onLoading() {
            }

            @Override
            public void onLoaded(final Bitmap bmp) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    view.setImageBitmap(bmp);
                } else {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bmp);
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
            }
        });
    }
}
