/*
 * Keeps the ad server's data fresh and reports when app sessions open and close. start arms an
 * hourly alarm and runs a refresh, and each background fetch message runs another. A refresh walks
 * three steps in order: geographic target, placement hierarchy, then ad list. Each step either
 * fetches and moves on once the fetch answers, or skips straight to the next step when its data is
 * not due. Each fetched result is stored in the host's AdSource and saved to disk. A changed group
 * set or ad list is also announced on the host's bus.
 */
package com.torrobex.sdk.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.torrobex.sdk.ScheduleReceiver;
import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.GeographicConfig;
import com.torrobex.sdk.config.PlacementHierarchyConfig;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.AdListState;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.prefetch.HttpFetcher;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.util.AdListUrl;

import org.json.JSONObject;

/**
 * Opens and closes app sessions and keeps the served data fresh: once the serving config is in,
 * and on every background fetch, it fetches the geographic target when due, the placement
 * hierarchy when the serving config names a newer one, and the ad list.
 */
public class SessionEventHandler implements SdkController.MessageHandler {
    /**
     * These are the steps of a refresh. fetch reaches the next step as step + 1, so the values
     * must stay consecutive, in this order, with AD_LIST last.
     */
    private static final int GEO = 0;
    private static final int GROUPS = 1;
    private static final int AD_LIST = 2;

    private SdkController host = null;

    public SessionEventHandler(SdkController host) {
        this.host = host;
    }

    /**
     * Arms the hourly background fetch and refreshes the served data.
     */
    public void start() {
        Context context = host.getContext();
        // FLAG_UPDATE_CURRENT matches the same broadcast each time, so calling start again
        // replaces the alarm instead of adding a second one. From API 23 on, the intent is also
        // marked immutable.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ScheduleReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device. The first run comes
        // about an hour from now and then roughly every hour, since the system may batch inexact
        // alarms.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, operation);
        // Starts the chain at its first step; each later step runs only after the one before it
        // answers.
        refresh(GEO);
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // The event kind is read from the bundle's "type" entry as an EventType ordinal, the same
        // key onFetched writes. A value outside the enum throws.
        switch (EventDispatcher.EventType.values()[data.getInt("type")]) {
            case SESSION_START:
                // A new session resets the session count to 0 before the open is tracked.
                host.getSessionState().setCount(0);
                host.getEventTracker().trackOpen();
                break;
            case SESSION_END:
                host.getEventTracker().trackClose(data.getInt("duration"));
                break;
            case TASK_BACKGROUND_FETCH:
                refresh(GEO);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the fetches from the given step on; each waits for the one before.
     */
    private void refresh(int step) {
        AdSource source = host.getConfig();
        AdResponse response = source.getAdResponse();
        if (step == GEO) {
            GeographicConfig geo = response == null ? null : response.getGeographicConfig();
            // Geo is fetched only when the serving config has an endpoint and the check interval
            // has passed since the last stored target. For example, checked at 1,000,000 ms with
            // an interval of 3,600,000 and now 4,000,000: only 3,000,000 has passed, so it skips
            // on to GROUPS.
            if (geo != null && geo.getEndpoint() != null
                    && System.currentTimeMillis() - source.getGeoCheckedAt() >= geo.getCheckInterval()) {
                fetch(geo.getEndpoint(), GEO);
            } else {
                refresh(GROUPS);
            }
        } else if (step == GROUPS) {
            PlacementHierarchyConfig groups = response == null ? null : response.getPlacementHierarchyConfig();
            // Groups are fetched when none are stored yet, or when the stored set's updated time
            // differs from the one the serving config names. Equal times skip on to the ad list.
            if (groups != null && groups.getUrl() != null && (source.getAdGroupSet() == null
                    || source.getAdGroupSet().getUpdatedTime() != groups.getUpdatedTime())) {
                fetch(groups.getUrl(), GROUPS);
            } else {
                refresh(AD_LIST);
            }
        } else {
            // With no ad list address the chain ends here, and the ad list state is left as it
            // was.
            String url = AdListUrl.buildAdListUrl(host);
            if (url != null) {
                // The state is set before the request, so readers see a fetch in progress until
                // onFetched or onFailure replaces it.
                source.setAdListState(AdListState.GETTING_ADLIST);
                fetch(url, AD_LIST);
            }
        }
    }

    private void fetch(String url, final int step) {
        host.getTaskRunner().fetch(url, null, new HttpFetcher.FetchCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                onFetched(step, data);
                // After a geo or groups result the chain goes on; the ad list is the last step.
                if (step != AD_LIST) {
                    refresh(step + 1);
                }
            }

            @Override
            public void onFailure(int httpStatus) {
                // A failed geo or groups fetch does not stop the chain, so the ad list is still
                // requested with whatever data is stored.
                if (step != AD_LIST) {
                    refresh(step + 1);
                } else {
                    // A negative status becomes NETWORK_ERROR; any other failure status becomes
                    // ERROR.
                    host.getConfig().setAdListState(httpStatus < 0 ? AdListState.NETWORK_ERROR : AdListState.ERROR);
                }
            }
        });
    }

    private void onFetched(int step, JSONObject data) {
        AdSource source = host.getConfig();
        EventDispatcher.EventType changed = null;
        if (step == GEO) {
            source.setGeoTarget(data);
        } else if (step == GROUPS) {
            // A groups result that does not parse keeps the old set and raises no event.
            changed = source.setAdGroupSet(data) ? EventDispatcher.EventType.DATA_PH_CFG_CHANGED : null;
        } else if (source.setAdList(data)) {
            source.setAdListState(AdListState.COMPLETE_ADLIST);
            changed = EventDispatcher.EventType.DATA_ADLIST_CHANGED;
        } else {
            source.setAdListState(AdListState.ERROR);
        }
        // Saved after every result, including a rejected one, so the file follows memory.
        source.save();
        if (changed != null) {
            Bundle event = new Bundle();
            // Listeners read the change from the "type" entry, the same key handleMessage reads.
            event.putInt("type", changed.ordinal());
            host.getBus().dispatch(event);
        }
    }
}
