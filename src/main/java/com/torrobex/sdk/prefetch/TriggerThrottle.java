/*
 * Limits how often trigger responses are dispatched. Timestamps are kept per slot key, then per
 * evt string, then per EventType. trigger builds a ProfileThrottle the first time a key is seen,
 * and tryTrigger fires only if that event has no recorded time or its last time is at least
 * intervalMs old. When it fires, it dispatches a bundle built from the profile's trigger response.
 * It records the time unless that response is repeatable.
 */
package com.torrobex.sdk.prefetch;

import android.os.Bundle;

import com.torrobex.sdk.event.BundleFactory;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.triggerresponse.TriggerResponse;

import java.util.HashMap;
import java.util.Map;

public class TriggerThrottle {

    private AdSource adSource = null;
    private EventDispatcher dispatcher = null;
    private Map<String, ProfileThrottle> slots = null;
    /**
     * Defaults to 15000 ms.
     */
    private long intervalMs = 1000L * 15L; // minimal trigger interval

    public TriggerThrottle(AdSource adSource, EventDispatcher dispatcher) {
        this.adSource = adSource;
        this.dispatcher = dispatcher;
        this.slots = new HashMap<String, ProfileThrottle>();
    }

    /**
     * Drops all timestamps and cached profiles, so the next trigger for a key looks its profile up
     * again.
     */
    public void reset() {
        slots.clear();
    }

    // in ms
    public void setIntervalMs(long ms) {
        // Read at each check, so a new value applies to existing slots at once. A value of zero or
        // less lets every call through.
        this.intervalMs = ms;
    }

    public void trigger(int posId, int ssId, String sid, String key, String evt, EventType event) {
        if (slots.get(key) == null) {
            // The profile is looked up only when the key is first seen. Later calls with the same
            // key reuse it, whatever posId they pass.
            slots.put(key, new ProfileThrottle(adSource.getProfile(posId)));
        }

        slots.get(key).tryTrigger(ssId, sid, evt, event);
    }

    class ProfileThrottle {
        private ADProfile profile = null;
        private Map<String, Map<EventType, Long>> lastFiredByKey = null;

        public ProfileThrottle(ADProfile profile) {
            this.profile = profile;
            this.lastFiredByKey = new HashMap<String, Map<EventType, Long>>();
        }

        public void tryTrigger(int ssId, String sid, String evt, EventType event) {
            if (lastFiredByKey.get(evt) == null) {
                lastFiredByKey.put(evt, new HashMap<EventType, Long>());
            }

            Map<EventType, Long> lastFiredByEvent = lastFiredByKey.get(evt);
            long now = System.currentTimeMillis();

            // With intervalMs 15000 and a last fire at t=1000, a call at t=10000 sees 9000 and is
            // skipped. A call at t=16000 sees 15000 and proceeds.
            if (false == lastFiredByEvent.containsKey(event) ||
                    now - lastFiredByEvent.get(event) >= intervalMs) {

                boolean repeat = false;

                if (profile != null) {
                    TriggerResponse response = profile.getTriggers().getResponse(evt, event);

                    if (null != response) {
                        Bundle args =
                                BundleFactory.create(profile,
                                                       event,
                                                       ssId,
                                                       sid,
                                                       response);
                        dispatcher.dispatch(args);
                        repeat = response.isRepeatable();
                    }
                }
                // Repeatable responses never record a time, so they fire on every call. The time
                // is also recorded when there is no profile or no matching response, which holds
                // off retries for one interval.
                if (repeat == false) {
                    lastFiredByEvent.put(event, now);
                }
            }
        }
    }
}
