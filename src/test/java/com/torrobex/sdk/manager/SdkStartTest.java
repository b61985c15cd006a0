/*
 * Covers SdkManager's start-up against the served data. In the first test, calls made before the
 * core is ready are held and then run once it is. In the second, a cached config equal to the
 * served one skips the core download. Progress is read from StandIn's request log and upload
 * counts, and from the jar file in the app's private "sdkpatch" directory.
 */
package com.torrobex.sdk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.torrobex.sdk.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Location where the test expects the downloaded core jar.
     */
    private static File jar(Application app) {
        return new File(app.getDir("sdkpatch", Context.MODE_PRIVATE), "sdk.jar");
    }

    /**
     * Poll condition for StandIn.await: each call advances the looper one second, then asks
     * whether at least one event of the given type was uploaded.
     */
    private static boolean uploaded(String type) throws Exception {
        // the upload waits for the tracker's flush delay
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return StandIn.uploaded(type, 0) > 0;
    }

    @Test
    public void fetchesTheCoreThenItRunsTheCallsMadeBeforeIt() throws Exception {
        Application app = StandIn.freshSdk();
        final SdkManager sdk = SdkManager.getInstance(app);
        // init, the audience targeting tags and a custom event, in SdkManager's names
        sdk.onResume(app);
        sdk.setAudienceTargetingTags(Arrays.asList("sports"));
        sdk.trackEvent("app_open", new JSONObject().put("screen", "home"));
        // All three calls above were made while the SDK was not yet ready, which is the case this
        // test exercises.
        assertFalse(sdk.isReady());

        StandIn.await("the core serving", sdk::isReady);
        assertTrue(StandIn.requested("/cdn/sdk"));
        // The saved jar has the served file's exact length, so the whole file was written.
        assertEquals(new File("stubs/data/cdn/sdk.jar").length(), jar(app).length());
        // The ad list path carries "sports", so the tag set before readiness reached the core.
        StandIn.await("the ad list of the tags", () -> StandIn.requested("/adlist/phone/sports/35"));
        StandIn.await("the custom event", () -> uploaded("app_open"));
        // the last of the core's 38 methods resolved too, so all did
        StandIn.await("the placement hierarchy", () -> sdk.getPlacementNames("feed") != null);
        assertArrayEquals(new String[] {"feed"}, sdk.getPlacementNames("feed"));
        // Expected values are those served for the "feed" placement.
        assertArrayEquals(new int[] {2, 20}, sdk.getServingPositionRange("feed"));
    }

    @Test
    public void aConfigThatIsNotNewerDownloadsNothing() throws Exception {
        Application app = StandIn.freshSdk();
        String served = new String(Files.readAllBytes(Paths.get("stubs/data/cdn/sdk")), StandardCharsets.UTF_8);
        // Saving the served config as cached metadata makes the served copy no newer than the
        // cached one.
        new MetadataCache(app).saveMetadata(new JSONObject(served));

        SdkManager.getInstance(app);
        StandIn.await("the CDN config", () -> StandIn.requested("/cdn/sdk"));
        // The sleep and idle give any follow-up download time to start before the test checks that
        // none did.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(StandIn.requested("/cdn/sdk.jar"));
        assertFalse(jar(app).exists());
    }
}
