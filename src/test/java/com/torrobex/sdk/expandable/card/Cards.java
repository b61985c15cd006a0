package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.FileCacheHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test support for the cards: an activity with a host layout, profiles of the stand-in's
 * creatives (copied into the SDK's cache as the prefetch leaves them) and a listener that records
 * the card's events.
 */
class Cards implements CardFactory.CardEventListener {
    private static final String CARD = "card_";
    final List<String> events = new ArrayList<String>();
    final Activity activity;
    final RelativeLayout host;

    Cards() throws Exception {
        // the engine starts with the first card; the cards run once its prefetch has been asked
        // for every creative, so that no download of it is under way while a card plays
        AdManager.getInstance(StandIn.freshSdk());
        StandIn.await("the engine's prefetch", () -> StandIn.requested("/creatives/v102.mp4")
                && StandIn.requested("/creatives/i104.png") && StandIn.requested("/creatives/missing105.png"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new RelativeLayout(activity);
        activity.setContentView(host);
    }

    /**
     * A profile of the format with the assets and effect settings given as JSON members; every
     * image and video file named there is cached under a name of its own, and the video plays
     * for 6 s.
     */
    ADProfile profile(String format, String assets, String effects) throws Exception {
        JSONObject json = new JSONObject("{id:7,format:" + format + ",group_ids:[g],assets:{"
                + assets + "},effect_setting:{" + effects + "}}");
        JSONObject all = json.getJSONObject("assets");
        String cache = FileCacheHelper.getInstance(activity).getCacheDir();
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            String file = all.getJSONObject(keys.next()).optString("file", null);
            if (file != null) {
                new File(cache).mkdirs();
                Files.copy(new File("stubs/data/creatives/" + file.substring(CARD.length())).toPath(),
                        new File(cache + file).toPath(), StandardCopyOption.REPLACE_EXISTING);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache + file),
                        new ShadowMediaPlayer.MediaInfo(6000, 0));
            }
        }
        return ADProfile.parse(json);
    }

    static String image(String file, int width, int height) {
        return "{type:image,url:'http://x/" + file + "',file:" + CARD + file + ",size:1,width:" + width
                + ",height:" + height + "}";
    }

    static String video() {
        return "VIDEO:{type:video,url:'http://x/v102.mp4',file:" + CARD + "v102.mp4,size:1,width:1280,height:720,duration:6000}";
    }

    static String text(String text) {
        return "{type:text,text:'" + text + "'}";
    }

    AdPlayer show(CardFactory factory, AdFormat format, ADProfile profile) {
        AdPlayer card = factory.create(activity, format, profile, this);
        card.attachTo(host);
        card.start();
        card.show();
        return card;
    }

    /**
     * The platform hands the video view its surface once the view is drawn.
     */
    void surfaceReady() {
        TextureView video = find(host, TextureView.class, 0);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
    }

    /**
     * The index-th view of the type in drawing order.
     */
    static <T extends View> T find(View root, Class<T> type, int index) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found.size() > index ? found.get(index) : null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Override public void onStart() { events.add("start"); }
    @Override public void onStop() { events.add("stop"); }
    @Override public void onClick() { events.add("click"); }
    @Override public void onShow() { events.add("show"); }
    @Override public void onHide() { events.add("hide"); }
    @Override public void onMute() { events.add("mute"); }
    @Override public void onUnmute() { events.add("unmute"); }
    @Override public void onReplay() { events.add("replay"); }
    @Override public void onDismiss() { events.add("dismiss"); }
}
