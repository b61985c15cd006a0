package com.torrobex.example;

import android.view.View;
import android.view.ViewGroup;

import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StandIn;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host of the example: runs FeedActivity under Robolectric against the stand-in server (the
 * StandIn run listener starts it over stubs/data and points sdk.server at it; it prints each
 * request it gets), scrolls the list a screen at a time as the SDK answers, and prints what the app
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private int printed = 0;

    @Test
    public void run() throws Exception {
        StandIn.freshSdk();
        System.out.println("stand-in: " + System.getProperty("sdk.server") + " over stubs/data");
        FeedActivity app = Robolectric.buildActivity(FeedActivity.class).setup().get();

        // a screen at a time, each once the SDK has answered the rows on screen (an ad came in, or
        // 6 s passed: its requests wait 5 s for a ready ad), until the list is at its end
        Map<Integer, String> adRows = new TreeMap<Integer, String>();
        int answers = 0;
        int answered = 0;
        long moved = System.currentTimeMillis();
        for (long end = moved + 120000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (; printed < ShadowLog.getLogsForTag(FeedActivity.TAG).size(); ++printed) {
                String msg = ShadowLog.getLogsForTag(FeedActivity.TAG).get(printed).msg;
                System.out.println("app: " + msg);
                answers += msg.startsWith("onADLoaded") ? 1 : 0;
            }
            if (app.list == null) {
                moved = System.currentTimeMillis();
                continue;
            }
            // each ad row as it is on screen
            int first = app.list.getFirstVisiblePosition();
            int last = app.list.getLastVisiblePosition();
            for (int i = first; i <= last; ++i) {
                if (app.adapter.isAd(i)) {
                    InstreamADView ad = (InstreamADView) app.list.getChildAt(i - first);
                    adRows.put(i, "profile " + ad.getADID() + " of " + ad.getProps().getPlacement() + ", " + describe(ad));
                }
            }
            if (answers > answered || System.currentTimeMillis() - moved > 6000) {
                if (last == app.adapter.getCount() - 1) {
                    break;
                }
                answered = answers;
                moved = System.currentTimeMillis();
                app.list.setSelection(last);
            }
        }

        System.out.println("app: " + app.adapter.getCount() + " rows, ad rows as they were on screen:");
        for (Map.Entry<Integer, String> row : adRows.entrySet()) {
            System.out.println("app:   row " + row.getKey() + ": " + row.getValue());
        }
    }

    /**
     * A view's class and size, with its children's in brackets.
     */
    private static String describe(View view) {
        String text = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            String children = "";
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                children += (i == 0 ? "" : ", ") + describe(((ViewGroup) view).getChildAt(i));
            }
            text += " [" + children + "]";
        }
        return text;
    }
}
