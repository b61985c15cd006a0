package com.torrobex.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.util.FileCacheHelper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetCacheTest {

    @Test
    public void keepsOnlyFilesThatArriveWholeAndMatchTheirChecksum() throws Exception {
        Application app = StandIn.freshSdk();
        final String dir = FileCacheHelper.getInstance(app).getCacheDir();
        final Map<String, Integer> results = new ConcurrentHashMap<String, Integer>();
        AssetCache cache = new AssetCache(app, 1 << 20, 1 << 20);
        String root = System.getProperty("sdk.server") + "/creatives/";
        // Each row gives the name on the server, the name to save under, the checksum and the
        // expected size. Results are keyed by the saved name, so "i103.png" saved as "bad.png" can
        // be told apart from a plain download.
        String[][] tasks = {
            {"i101.png", "i101.png", "9627ac9005cd6cb23ae17f7df8056091", "459"},
            {"gone.png", "gone.png", "", "459"},
            {"i103.png", "bad.png", "0123456789abcdef0123456789abcdef", "192"},
            {"i104.png", "short.png", "", "700"},
        };
        for (String[] t : tasks) {
            AssetTask task = new AssetTask();
            task.setUrl(root + t[0]);
            task.setPath(dir + t[1]);
            task.setChecksum(t[2]);
            task.setSize(Long.parseLong(t[3]));
            task.setListener(new AssetCache.Listener() {
                public void onQueued(AssetTask task) {}
                public void onStart(AssetTask task) {}
                public void onComplete(AssetTask task) {
                    results.put(new File(task.getPath()).getName(), 0);
                }
                public void onError(AssetTask task, int error) {
                    results.put(new File(task.getPath()).getName(), error);
                }
            });
            cache.enqueue(task);
        }
        // Waits until every task has reported, whether it completed or failed.
        StandIn.await("every download", () -> results.size() == tasks.length);
        assertEquals(0, (int) results.get("i101.png"));
        assertEquals(AssetCache.ERROR_HTTP, (int) results.get("gone.png"));
        assertEquals(AssetCache.ERROR_CHECKSUM, (int) results.get("bad.png"));
        assertEquals(AssetCache.ERROR_SIZE, (int) results.get("short.png"));
        assertTrue(new File(dir + "i101.png").exists());
        // Only i101.png remains, so no failed download leaves a file of its own in the directory.
        assertEquals(1, new File(dir).list().length);
        // Once every task has finished, none is still pending.
        assertFalse(cache.getPending().iterator().hasNext());
    }
}
