/*
 * Builds trigger responses from JSON configs through TriggerResponseFactory. It runs them against
 * an SdkTriggerHost made of the test application, a single-thread executor and one shared
 * ContextState, then reads the activity the shadow application recorded as started. Other tests
 * drive HttpClient against a local server that redirects to itself, and queue tracking URLs in the
 * host's tracking directory until the state has a network type. The last test sends repeated
 * clicks through AdManager.
 */
package com.torrobex.sdk.triggerresponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.util.HttpClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of the trigger responses: what each handler opens or sends, and how often repeated
 * events run a response.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerResponseTest {
    /**
     * The shadow of this application records each activity a response starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every host this test makes, so a network type set here is seen by hosts built
     * later.
     */
    private final SdkController.ContextState state = new SdkController.ContextState();
    /**
     * A single thread, so submitted tasks run one after another, off the test thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SdkTriggerHost host() {
        // Each call builds a new host over the same application, executor and state.
        return new SdkTriggerHost(this, app, executor, null, state);
    }

    /**
     * Runs the response of the config; the activity it started, if any.
     */
    private Intent run(String config) throws Exception {
        TriggerResponseFactory.create(false, new JSONObject(config)).execute(host());
        // getNextStartedActivity also removes the intent it returns, so each run sees only what
        // its own response started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aRedirectOpensItsPageInTheAppOrOutsideAndAnInstallItsStorePageOrLink() throws Exception {
        // org.json reads this lenient syntax: unquoted keys and values become strings, and true
        // becomes a boolean.
        Intent inApp = run("{action: redirect, value: 'http://x/landing', inapp: true}");
        assertEquals("com.torrobex.sdk.WebViewActivity", inApp.getComponent().getClassName());
        assertEquals("http://x/landing", inApp.getStringExtra("mUrlPath"));
        Intent outside = run("{action: redirect, value: 'http://x/landing'}");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://x/landing", outside.getDataString());

        assertEquals("market://details?id=com.example.demo", run("{action: install, value: com.example.demo}").getDataString());
        assertEquals("https://x/app.apk", run("{action: INSTALL, value: 'https://x/app.apk'}").getDataString());

        // no action opens nothing; an unknown one gives no response
        assertNull(run("{action: none, value: 'http://x/landing'}"));
        // An unknown action makes the factory return null rather than a response that does
        // nothing.
        assertNull(TriggerResponseFactory.create(false, new JSONObject("{action: dance}")));

        // the action's name is read the same in a Turkish locale
        Locale locale = Locale.getDefault();
        // Upper-casing "i" in this locale gives a dotted capital, so "redirect" upper-cased with
        // the default locale would not read as REDIRECT. The page must still open outside the app.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("http://x/landing", run("{action: redirect, value: 'http://x/landing'}").getDataString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aTrackingRequestRedirectedInACycleIsGivenUp() throws Exception {
        // Port 0 gives a free port. Every request to any path gets a 302 back to the same URL, so
        // following the redirects never reaches a final page.
        HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String url = "http://127.0.0.1:" + loop.getAddress().getPort() + "/loop";
        loop.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", url);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        loop.start();
        final int[] failed = {0};
        HttpClient client = new HttpClient(false);
        // A zero retry delay keeps the retries from slowing the test.
        client.setRetryDelay(0);
        // Runs on the executor so the test thread can bound the wait with a 60-second get.
        Future<?> get = executor.submit(() -> client.getWithRetry(url, new HttpClient.HttpCallback() {
            public void onSuccess(int code, String resp) {
            }

            public void onFailure(int code, String resp, Exception e) {
                failed[0] = code;
            }
        }, 1));
        try {
            get.get(60, TimeUnit.SECONDS);
        } finally {
            // Cancelling interrupts the request if it is still running after a timeout, and the
            // server stops either way.
            get.cancel(true);
            loop.stop(0);
        }
        // The failure carries the last status, 302, which shows the client gave up on the cycle
        // instead of looping.
        assertEquals(302, failed[0]);
    }

    @Test
    public void trackingUrlsWaitWhileOfflineAndLeaveWithTheCacheBusterOnceOnline() throws Exception {
        File queue = host().getTrackingDir();
        // none given: nothing to send
        run("{action: tracking}");
        assertEquals(0, queue.list().length);

        String url = System.getProperty("sdk.server") + "/track/imp?id=9&cb=%%CACHEBUSTER%%";
        run("{action: tracking, value: '" + url + "'}");
        // No network type is set on the state yet, so the URL waits in the queue as one file.
        assertEquals(1, queue.list().length);

        // Once the shared state has a network type, the flush sends the queued file and removes
        // it.
        state.setNetworkType(2);
        ThirdPartyTrackingHandler.flushCachedTracking(false, host());
        StandIn.await("the tracking", () -> queue.list().length == 0);
        boolean sent = false;
        for (String request : StandIn.urls()) {
            // The %%CACHEBUSTER%% macro must have been replaced by digits, with a numeric ce_et
            // parameter after it.
            sent |= request.matches("/track/imp\\?id=9&cb=\\d+&ce_et=\\d+");
        }
        assertTrue(sent);
    }

    @Test
    public void repeatedClicksRunAResponseThatIsNotRepeatableOnceAndAnotherEachTime() throws Exception {
        // Waits until profile 604 is among the manager's profiles. A null list before the ad list
        // arrives is treated as empty.
        final AdManager manager = AdManager.getInstance(StandIn.freshSdk());
        StandIn.await("the ad list", () -> {
            for (ADProfile profile : manager.getProfiles() == null ? new ArrayList<ADProfile>() : manager.getProfiles()) {
                if (profile.getId() == 604) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; i < 2; ++i) {
            // 603 redirects (repeatable), 604 installs (not repeatable)
            manager.trackEvent(603, 1, "promo", "a603", "*", EventType.CLICK);
            manager.trackEvent(604, 1, "promo", "a604", "*", EventType.CLICK);
        }
        // the events run in order: once the last one's page has opened outside, the others have run
        manager.trackEvent(101, 1, "feed", "b101", "*", EventType.CLICK);
        final List<String> opened = new ArrayList<String>();
        StandIn.await("the responses", () -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                // An intent with no data counts as an in-app page, a market scheme as a store
                // page, and anything else as outside.
                opened.add(intent.getData() == null ? "page" : "market".equals(intent.getScheme()) ? "store" : "outside");
            }
            return opened.contains("outside");
        });
        Collections.sort(opened);
        // Sorting makes the check ignore start order. There are two pages from 603's two clicks,
        // one store from only the first click on 604, and one outside from 101.
        assertEquals("[outside, page, page, store]", opened.toString());
    }
}
