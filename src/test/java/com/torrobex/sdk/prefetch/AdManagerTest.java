/*
 * Runs AdManager against served data. Its profile loader fetches the config, the placement
 * hierarchy and the ad list, then downloads each profile's creatives. For a placement it serves
 * only profiles whose creatives reached the cache. The second test gives VideoPlayer one source
 * that fails to open and then one that opens, both under Robolectric's ShadowMediaPlayer.
 */
package com.torrobex.sdk.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.util.FileCacheHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void fetchesTheServedDataAndServesProfilesWhoseCreativesDownloaded() throws Exception {
        Application app = StandIn.freshSdk();
        final AdProfileLoader loader = AdManager.getInstance(app).getProfileLoader();

        // Profiles arrive asynchronously, so each placement is awaited before it is used.
        StandIn.await("the banner profile", () -> loader.getProfile("bottom", 720, null) != null);
        StandIn.await("the pager profile", () -> loader.getProfile("flip", 720, null) != null);
        // Waiting for all three creative requests, including the one the server lacks, means every
        // download has at least been tried.
        StandIn.await("every creative", () -> StandIn.requested("/creatives/v102.mp4")
                && StandIn.requested("/creatives/i104.png") && StandIn.requested("/creatives/missing105.png"));
        assertTrue(StandIn.requested("/cdn/adcfg"));
        assertTrue(StandIn.requested("/ph.json"));
        assertTrue(StandIn.requested("/adlist/phone/north/35"));
        assertEquals(103, loader.getProfile("bottom", 720, null).getId());
        StandIn.await("the splash profile", () -> loader.getProfile("launch", 720, null) != null);
        assertEquals(104, loader.getProfile("launch", 720, null).getId());

        // 105 outranks 106 in the pager group, but the server lacks its creative
        assertEquals(106, loader.getProfile("flip", 720, null).getId());
        // the two news profiles, image and video, take turns
        StandIn.await("both news profiles", () -> {
            // Each feed placement is asked once per poll; the sum 203 holds for 101 and 102 in
            // either order.
            ADProfile first = loader.getProfile("feed", 720, null);
            ADProfile second = loader.getProfile("feed2", 720, null);
            return first != null && second != null && first.getId() + second.getId() == 101 + 102;
        });
        // The cached video is matched by length against the served file.
        File video = new File(FileCacheHelper.getInstance(app).getCacheDir() + "v102.mp4");
        assertEquals(new File("stubs/data/creatives/v102.mp4").length(), video.length());
        // The creative the server lacked leaves no file in the cache.
        assertFalse(new File(FileCacheHelper.getInstance(app).getCacheDir() + "missing105.png").exists());

        assertNull(loader.getProfile("nowhere", 720, null));
    }

    @Test
    public void aVideoThatCannotStartIsReportedAndTheNextOnePlays() throws Exception {
        // VideoPlayer is used directly, with no view and no profile loader involved.
        VideoPlayer videos = AdManager.getInstance(StandIn.freshSdk()).getVideoPlayer();
        ADProfile profile = ADProfile.parse(new JSONObject(
                "{id:7,format:SPLASH_VIDEO_GENERAL,group_ids:[g],effect_setting:{},assets:{VIDEO:"
                + "{type:video,url:'http://x/v.mp4',file:v.mp4,size:1,width:1280,height:720,duration:6000}}}"));
        // ShadowMediaPlayer makes "/gone.mp4" throw IOException when set as a data source, and
        // gives "/v.mp4" a 6000 ms length with no preparation delay.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone.mp4"), new IOException("no such file"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/v.mp4"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        final List<String> heard = new ArrayList<String>();
        MediaPlayer.OnErrorListener errors = (mp, what, extra) -> heard.add("error");

        // The failing source reports through the error listener at once, before any idling, and
        // leaves key "a" not playing.
        videos.play("a", profile, 0, null, 0f, "/gone.mp4", false, null, null, errors);
        assertEquals("[error]", heard.toString());
        assertFalse(videos.isPlaying("a"));
        // Only the key and the path change. The next source still starts, so the earlier failure
        // did not block the player, and the looper is idled before isPlaying is checked.
        videos.play("b", profile, 0, null, 0f, "/v.mp4", false, null, null, errors);
        ShadowLooper.idleMainLooper();
        assertTrue(videos.isPlaying("b"));
    }
}
