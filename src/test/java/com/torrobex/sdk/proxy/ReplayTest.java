/*
 * Checks how DexLoaderManager handles calls queued before its SDK jar is loaded. The tasks stay
 * queued while no jar is on disk. Once a jar is copied into the app's sdkpatch directory and
 * onSdkUpdated is called, they run on the main looper in queue order. A task with a key drops the
 * earlier task queued under the same key.
 */
package com.torrobex.sdk.proxy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {

    /**
     * Builds a pending task under the given key, or under none when the key is null, that appends
     * its name to the shared list when run.
     */
    private static DexLoaderManager.PendingTask task(String key, final String name, final List<String> ran) {
        return new DexLoaderManager.PendingTask(key) {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    @Test
    public void queuedCallsReplayInOrderAndAKeyedOneReplacesTheOneQueuedUnderItsKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DexLoaderManager loader = new DexLoaderManager(app, new Handler(Looper.getMainLooper()));
        List<String> ran = new ArrayList<String>();
        loader.enqueueTask(task("trackCustomEvent", "first event", ran));
        loader.enqueueTask(task("INIT", "init", ran));
        loader.enqueueTask(task(null, "resume", ran));
        loader.enqueueTask(task("trackCustomEvent", "second event", ran));
        loader.enqueueTask(task(null, "pause", ran));

        // No jar exists yet, so loading runs nothing and the list stays empty.
        loader.loadSdkJar();
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<String>(), ran);

        File jar = new File(app.getDir("sdkpatch", Context.MODE_PRIVATE), "sdk.jar");
        Files.copy(Paths.get("stubs/data/cdn/sdk.jar"), jar.toPath());
        loader.onSdkUpdated();
        ShadowLooper.idleMainLooper();
        // "first event" was dropped when "second event" was queued under the same key. The
        // survivor runs at its own later place, after "resume", not at the first one's place.
        assertEquals(Arrays.asList("init", "resume", "second event", "pause"), ran);
    }
}
