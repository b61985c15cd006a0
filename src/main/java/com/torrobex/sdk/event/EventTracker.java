package com.torrobex.sdk.event;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseIntArray;

import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.config.TrackerSettings;
import com.torrobex.sdk.listener.TrackListener;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.util.DeviceInfo;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    private SdkController sdk = null;
    private TrackListener listener = null;
    private int batchSize = 5;
    private String appId = null;
    private int sourceId = 0;
    /**
     * True while a flush is posted and its drain has not started, so a burst of events posts one
     * delayed flush rather than one per event.
     */
    private boolean flushScheduled = false;
    /**
     * Defaults of 60000 ms (one minute) and 3000 ms apply until start() replaces them from the
     * tracker settings.
     */
    private long flushDelayMs =  60000L;
    private long minVideoViewMs = 3000L;
    private EventStore eventStore = null;
    private ExecutorService executor = null;
    /**
     * Holds events recorded before start() has created the store.
     */
    private List<String> pendingEvents = null;
    private Map<String, IntCounter> requestCounters = null;
    private String sessionKey = null;

    public EventTracker(SdkController sdkController) {
        sdk = sdkController;
        pendingEvents = new LinkedList<String>();
        requestCounters = new HashMap<String, IntCounter>();
    }

    public void start() {
        // Once the store exists, later calls do nothing.
        if (eventStore != null)
            return;

        final AdResponse response = sdk.getConfig().getAdResponse();
        // Without tracker settings the store is not created, so events keep collecting in
        // pendingEvents until a later start() succeeds.
        if (response == null || response.getTrackerSettings() == null)
            return;

        final TrackerSettings settings = response.getTrackerSettings();
        flushDelayMs = settings.getFlushDelay();
        minVideoViewMs = settings.getMinVideoViewDuration();
        eventStore = EventStoreFactory
                .create(sdk.getContext().getDir("I2WEVENTS", Context.MODE_PRIVATE), settings);
        // A single thread means store flushes run one at a time.
        executor = Executors.newSingleThreadExecutor();
        // Moves events recorded before start into the new store.
        flushPending();
    }

    public void setListener(TrackListener l) {
        listener = l;
    }

    public void setSourceId(int sid) {
        sourceId = sid;
    }

    private void logDebug(String content) {
        if (SdkSettings.isDevelop)
            Logger.debug(String.format("[TRACKER] %s", content));
    }

    private synchronized void storeEvent(String event) {
        // The listener is called before the tracking-disabled check, so it sees every event even
        // when tracking is off.
        if (listener != null)
            listener.onEvent(event);

        if (sdk.getConfig() != null && sdk.getConfig().isTrackingDisabled())
            return;

        // Before start() there is no store yet, so the event waits in memory.
        if (eventStore == null) {
            pendingEvents.add(event);
            return;
        }

        try {
            eventStore.add(event);
            // The first event after a drain posts the delayed flush; later events join it.
            if (!flushScheduled) {
                flushScheduled = true;
                sdk.getMessageHandler().postDelayed(flushRunnable, flushDelayMs);
            }
        } catch (Exception e) {
            if (SdkSettings.isDevelop)
                Logger.error(e);
        }
    }

    private synchronized void flushPending() {
        // A failing event is skipped, so one bad entry does not stop the rest from moving.
        for (final String event : pendingEvents) {
            try {
                eventStore.add(event);
            } catch (Exception e) {
                if (SdkSettings.isDevelop)
                    Logger.error(e);
            }
        }

        // A flush is posted only when something was actually pending.
        if (pendingEvents.size() > 0) {
            flushScheduled = true;
            sdk.getMessageHandler().postDelayed(flushRunnable, flushDelayMs);
        }
        // The list is replaced, not cleared, and events whose add failed are not kept for a retry.
        pendingEvents = new LinkedList<String>();
    }

    private TrackEvent createEvent(EventType eventType, EventCategory eventCategory) {
        ensureIdentity();

        final int version = sdk.getVersion();
        return new TrackEvent(appId, batchSize, eventType, sourceId,
                sdk.getConfig().getProfileId(), eventCategory, sessionKey, version);
    }

    /**
     * String form used for custom events, where the type is a caller-supplied tag.
     */
    private TrackEvent createEvent(String eventType, EventCategory eventCategory) {
        ensureIdentity();

        final int version = sdk.getVersion();
        return new TrackEvent(appId, batchSize, eventType, sourceId,
                sdk.getConfig().getProfileId(), eventCategory, sessionKey, version);
    }

    /**
     * App id and session key are fetched once and cached; while the config still returns null,
     * each new event asks again.
     */
    private void ensureIdentity() {
        if (appId == null)
            appId = sdk.getConfig().getAppId();
        if (sessionKey == null)
            sessionKey = sdk.getConfig().getSessionKey();
    }

    /***************************************************************
     * App
     ***************************************************************/

    public void trackRegister() {
        try {
            final TrackEvent e = createEvent(EventType.REGISTER, EventCategory.APP)
                    .put(EventField.OS_TYPE, 0)
                    .put(EventField.OS_VERSION, DeviceInfo.getOsVersion())
                    .put(EventField.DEVICE_MODEL, DeviceInfo.getDeviceModel())
                    .put(EventField.MANUFACTURER, DeviceInfo.getManufacturer())
                    .put(EventField.APP_VERSION, DeviceInfo.getAppVersion(sdk.getContext()))
                    .put(EventField.SDK_VERSION, DeviceInfo.getSdkVersion());
            addDeviceInfo(e);
            final JSONObject eventJson = e.toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    public void trackUpgrade() {
        try {
            final TrackEvent e = createEvent(EventType.UPGRADE, EventCategory.APP)
                    .put(EventField.OS_TYPE, 0)
                    .put(EventField.OS_VERSION, DeviceInfo.getOsVersion())
                    .put(EventField.DEVICE_MODEL, DeviceInfo.getDeviceModel())
                    .put(EventField.MANUFACTURER, DeviceInfo.getManufacturer())
                    .put(EventField.APP_VERSION, DeviceInfo.getAppVersion(sdk.getContext()))
                    .put(EventField.SDK_VERSION, DeviceInfo.getSdkVersion());
            addDeviceInfo(e);
            final JSONObject eventJson = e.toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    /**
     * Each identifier is added only when it is non-empty, so events may carry any subset of these
     * fields.
     */
    private void addDeviceInfo(TrackEvent event) {
        final String carrier = DeviceInfo.getCarrier(sdk.getContext());
        if (!StringUtils.isEmpty(carrier))
            event.put(EventField.CARRIER, carrier);

        final String imei = DeviceInfo.getDeviceId(sdk.getContext());
        if (!StringUtils.isEmpty(imei))
            event.put(EventField.IMEI, imei);

        final String imsi = DeviceInfo.getSubscriberId(sdk.getContext());
        if (!StringUtils.isEmpty(imsi))
            event.put(EventField.IMSI, imsi);

        final String androidId = DeviceInfo.getAndroidId(sdk.getContext());
        if (!StringUtils.isEmpty(androidId))
            event.put(EventField.ANDROID_ID, androidId);

        final String serial = DeviceInfo.getSerial();
        // A serial equal to "unknown" is treated as absent.
        if (!StringUtils.isEmpty(serial) && !"unknown".equals(serial))
            event.put(EventField.SERIAL_ID, serial);

        final String mac = DeviceInfo.getMacAddress(sdk.getContext());
        if (!StringUtils.isEmpty(mac))
            event.put(EventField.MAC, mac.replaceAll(":", ""));
    }

    public void trackOpen() {
        try {
            final TrackEvent e = createEvent(EventType.OPEN, EventCategory.APP);
            // Location is optional: any failure here is ignored and the open event is still stored
            // without coordinates.
            try {
                // add location if we have
                final LocationManager locManager = (LocationManager) sdk.getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                // The passive provider only returns a cached fix and requests no new one; it can
                // be null.
                final Location location = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    e.put(EventField.LONGITUDE, location.getLongitude());
                    e.put(EventField.LATITUDE, location.getLatitude());
                }
            } catch (Exception ex) {
                // nop
            }

            final JSONObject eventJson = e.toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    public void trackClose(int duration) {
        try {
            final JSONObject eventJson = createEvent(EventType.CLOSE, EventCategory.APP)
                    .put(EventField.DURATION, duration)
                    .toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    /***************************************************************
     * Ad
     ***************************************************************/

    public void trackAd(EventType eventType, JSONObject data) {
        try {
            final JSONObject eventJson = createEvent(eventType, EventCategory.AD)
                    .putAll(data).toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    public void trackFetch(JSONObject itemsStatus) {
        try {
            final JSONObject eventJson = createEvent(EventType.FETCH, EventCategory.AD)
                    .putAll(itemsStatus).toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    public void trackRemove(int id) {
        try {
            final JSONObject eventJson = createEvent(EventType.REMOVE, EventCategory.AD)
                    .put(EventField.ITEM_ID, id).toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    public void trackVideoView(JSONObject data) {
        // optInt yields 0 when the duration is missing, so such views are dropped too; e.g. 2500
        // ms is dropped under the default 3000 ms minimum.
        final int duration = data.optInt(EventField.getKey(EventField.DURATION));
        if (duration < minVideoViewMs)
            return;

        try {
            final JSONObject eventJson = createEvent(EventType.VIDEO_VIEW, EventCategory.AD)
                    .putAll(data).toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    /***************************************************************
     * Custom
     ***************************************************************/

    public void trackCustom(String tag, JSONObject data) {
        try {
            final JSONObject eventJson = createEvent(tag, EventCategory.CUSTOM)
                    .putAll(data).toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final JSONException ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    /***************************************************************
     * Request
     ***************************************************************/

    public void countAdRequest(String name, int code) {
        // Counts are grouped by name first, then by code within each name.
        IntCounter counter = requestCounters.get(name);
        if (counter == null) {
            requestCounters.put(name, new IntCounter());
            counter = requestCounters.get(name);
        }

        counter.increment(code, 1);
    }

    /**
     * Reports all request counts gathered since the last flush as one event, e.g.
     * {"name":{"200":2,"404":1}}.
     */
    private void flushAdRequests() {
        if (requestCounters.size() == 0)
            return;

        try {
            JSONObject requestData = new JSONObject();
            for (String name : requestCounters.keySet()) {
                requestData.put(name, requestCounters.get(name).toJson());
            }
            // Counters are cleared before the event is built, so if building it fails these counts
            // are not reported later.
            requestCounters.clear();

            final JSONObject eventJson = createEvent(EventType.AD_REQUEST, EventCategory.ADREQ)
                    .put(EventField.REQUESTS, requestData).toJson();
            storeEvent(eventJson.toString());
            logDebug(eventJson.toString());
        } catch (final Exception ex) {
            if (SdkSettings.isDevelop)
                Logger.error(ex);
        }
    }

    /***************************************************************
     * IntCounter
     ***************************************************************/

    private class IntCounter {
        private SparseIntArray counts = null;

        public IntCounter() {
            counts = new SparseIntArray();
        }

        public void increment(int key, int count) {
            // SparseIntArray.get returns 0 for a missing key, so both branches add count to the
            // current value; e.g. code 200 counted twice gives 2.
            if (counts.get(key) == 0)
                counts.put(key, count);
            else
                counts.put(key, counts.get(key) + count);
        }

        public JSONObject toJson() {
            // An empty counter yields null rather than an empty object.
            if (counts.size() <= 0)
                return null;

            try {
                JSONObject json = new JSONObject();
                int size = counts.size();
                for (int i = 0; i < size; i++) {
                    json.put(String.valueOf(counts.keyAt(i)), counts.valueAt(i));
                }
                return json;
            } catch (Exception ex) {
                if (SdkSettings.isDevelop)
                    Logger.error(ex);
            }
            return null;
        }
    }

    /***************************************************************
     * Runnable
     ***************************************************************/

    private Runnable flushRunnable = new Runnable() {
        // Runs on the message handler after the flush delay; request counts are turned into an
        // event first, so they are included in the store flush that follows.
        @Override
        public void run() {
            flushAdRequests();
            // The store flush runs on the executor thread, not on the message handler.
            executor.execute(drainRunnable);
        }
    };

    private Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            if (SdkSettings.isDevelop)
                Logger.info("Flushing messages");

            // Cleared before the flush, so an event stored while it runs posts the next flush,
            // and cleared even when the flush fails.
            flushScheduled = false;
            try {
                // Errors from the store flush are ignored; the events remain wherever the store
                // left them.
                eventStore.flush();
            } catch (final Exception ex) {
                // nop
            }
        }
    };
}
