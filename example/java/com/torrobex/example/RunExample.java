package com.torrobex.example;

import android.view.View;
import android.view.ViewGroup;

import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StandIn;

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
 * request it gets), scrolls the list a screen at a time, and prints what the app received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private int printed = 0;

    @Test
    public void run() throws Exception {
        StandIn.freshSdk();
        System.out.println("stand-in: " + System.getProperty("sdk.server") + " over stubs/data");
        FeedActivity app = Robolectric.buildActivity(FeedActivity.class).setup().get();

        // until the list has been at its end for 10 s, 60 s at most
        long end = System.currentTimeMillis() + 60000;
        for (long atEnd = 0; atEnd < 10000 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (; printed < ShadowLog.getLogsForTag(FeedActivity.TAG).size(); ++printed) {
                System.out.println("app: " + ShadowLog.getLogsForTag(FeedActivity.TAG).get(printed).msg);
            }
            if (app.list != null) {
                int last = app.list.getLastVisiblePosition();
                atEnd = last == app.adapter.getCount() - 1 ? atEnd + 120 : 0;
                app.list.setSelection(last);
            }
        }

        System.out.println("app: " + app.adapter.getCount() + " rows, ad rows:");
        for (int i = 0; i < app.adapter.getCount(); ++i) {
            if (app.adapter.isAd(i)) {
                InstreamADView ad = (InstreamADView) app.adapter.getAD(i);
                System.out.println("app:   row " + i + ": profile " + ad.getADID() + " of " + ad.getProps().getPlacement()
                        + ", " + describe(ad));
            }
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
