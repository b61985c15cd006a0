/*
 * Hands each received broadcast, whatever its intent, to the shared AdManager's schedule handling.
 */
package com.torrobex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrobex.sdk.prefetch.AdManager;

public class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives the context passed to this receive call.
        AdManager am = AdManager.getInstance(context.getApplicationContext());
        am.handleSchedule();
    }
}
