/*
 * Drives a splash web card through the Cards helper. The card is shown from a profile whose tag is
 * HTML with one link and whose dismiss time is 1000 ms. The test then checks the WebView's size
 * and loaded data, the intents its links start, and the order of the recorded events. Under
 * Robolectric the main looper is idled by hand, so nothing the card posts runs until the test
 * idles it.
 */
package com.torrobex.sdk.expandable.card;

import static com.torrobex.sdk.expandable.card.Cards.find;
import static com.torrobex.sdk.expandable.card.Cards.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.AdFormat;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebCardTest {

    @Test
    public void webCardShowsTheTagOpensItsLinksOutsideAndDismissesInTime() throws Exception {
        Cards cards = new Cards();
        cards.show(new WebCard.WebCardFactory(), AdFormat.SPLASH, cards.profile("SPLASH_WEBVIEW",
                "TAG:" + text("<a href=\"http://127.0.0.1/x\">go</a>"), "dismiss_time:1000"));
        ScreenLayout screen = ScreenLayout.getInstance(cards.activity);
        WebView web = find(cards.host, WebView.class, 0);
        // Runs the work the card posted before its size and loaded data are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getDimension(Dimension.SO_BODY_WIDTH), web.getLayoutParams().width);
        assertEquals(screen.getDimension(Dimension.SO_BODY_HEIGHT), web.getLayoutParams().height);
        assertEquals("<a href=\"http://127.0.0.1/x\">go</a>",
                Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data);

        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "127.0.0.1/x"));
        Intent opened = Shadows.shadowOf(cards.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/x", opened.getDataString());
        // a link of another scheme opens as it is
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals("market://details?id=x", Shadows.shadowOf(cards.activity).getNextStartedActivity().getDataString());

        // the timer counts wall time from its first tick
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // At 900 ms the 1000 ms dismiss time has not passed, so only the show and the two clicks
        // appear, one click for each handled link.
        assertEquals("[start, show, click, click]", cards.events.toString());
        // Sleeping 1100 ms of real time carries the wall clock past the 1000 ms dismiss time; the
        // 200 ms idle then gives the timer a tick in which to see it.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(cards.events.contains("dismiss"));
    }
}
