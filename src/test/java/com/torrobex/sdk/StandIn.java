package com.torrobex.sdk;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.torrobex.stubs.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: one stand-in server per JVM over stubs/data, with sdk.server pointing the SDK at
 * it. Surefire starts it as a run listener, before any test touches the SDK's settings. Robolectric
 * loads test classes again in its sandbox, so a test reaches the server through JDK types kept in
 * the system properties.
 */
public class StandIn extends RunListener {
    private static final String REQUESTS = "sdk.server.requests";
    private static final String CLEAR = "sdk.server.clear";
    private static final String URLS = "sdk.server.urls";

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    private static synchronized void start() throws Exception {
        if (System.getProperty("sdk.server") != null) {
            return;
        }
        final StandInServer server = new StandInServer(0, new File("stubs/data")).start();
        System.getProperties().put(REQUESTS, (Supplier<List<String>>) () -> {
            List<String> requests = new ArrayList<String>();
            for (StandInServer.Request request : server.requests()) {
                requests.add(request.method + " " + request.path + " " + request.body);
            }
            return requests;
        });
        System.getProperties().put(CLEAR, (Runnable) server::clearRequests);
        System.getProperties().put(URLS, (Supplier<List<String>>) () -> {
            List<String> urls = new ArrayList<String>();
            for (StandInServer.Request request : server.requests()) {
                urls.add(request.path + (request.query == null ? "" : "?" + request.query));
            }
            return urls;
        });
        System.setProperty("sdk.server", server.root());
    }

    /**
     * The requests since the last clear, each as "METHOD path body" (the query left out).
     */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return ((Supplier<List<String>>) System.getProperties().get(REQUESTS)).get();
    }

    /**
     * The address of each request since the last clear, with its query.
     */
    @SuppressWarnings("unchecked")
    public static List<String> urls() {
        return ((Supplier<List<String>>) System.getProperties().get(URLS)).get();
    }

    /**
     * The events uploaded to the stand-in since the last clear.
     */
    public static List<JSONObject> uploadedEvents() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String request : requests()) {
            if (request.startsWith("POST /events ")) {
                JSONArray batch = new JSONObject(request.substring("POST /events ".length())).getJSONArray("events");
                for (int i = 0; i < batch.length(); ++i) {
                    events.add(batch.getJSONObject(i));
                }
            }
        }
        return events;
    }

    /**
     * How many events of the type, of the profile (0: of any), the stand-in got since the last
     * clear.
     */
    public static int uploaded(String type, int itemId) throws Exception {
        int count = 0;
        for (JSONObject event : uploadedEvents()) {
            if (type.equals(event.optString("type"))
                    && (itemId == 0 || event.getJSONObject("data").optInt("item_id") == itemId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A fresh app for the SDK: its singletons from earlier tests are dropped, storage is mounted
     * and the recorded requests are cleared.
     */
    public static Application freshSdk() throws Exception {
        start();
        // an earlier test's app may still be downloading: wait until the stand-in is quiet
        for (int seen = -1; seen != requests().size(); Thread.sleep(200)) {
            seen = requests().size();
        }
        for (String name : new String[] {"com.torrobex.sdk.prefetch.AdManager", "com.torrobex.sdk.util.FileCacheHelper",
                "com.torrobex.sdk.manager.SdkManager"}) {
            java.lang.reflect.Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearRequests();
        return RuntimeEnvironment.getApplication();
    }

    public static void clearRequests() {
        ((Runnable) System.getProperties().get(CLEAR)).run();
    }

    /**
     * Runs the main looper until the condition holds, for 60 s at most (a busy machine is slow).
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static boolean requested(String path) {
        for (String request : requests()) {
            if (request.startsWith("GET " + path + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first view of the type in the tree, in drawing order.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
