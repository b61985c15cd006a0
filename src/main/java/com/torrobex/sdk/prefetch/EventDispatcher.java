/*
 * Routes Bundle events to listeners by matching the int stored under "type" against the enum
 * ordinals each listener declared. A listener's types are read once, when it registers, so later
 * changes to the list it returns are not seen. Listeners are called in registration order, and one
 * that throws is logged while the rest still run.
 */
package com.torrobex.sdk.prefetch;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.torrobex.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {

    public interface EventListener {
        public List<EventType> getEventTypes();
        public void onEvent(Bundle args);
    }

    public enum EventType {
        UNKNOWN,

        // app
        SDK_INIT,
        SDK_FINI,
        SESSION_START,
        SESSION_END,

        // data
        DATA_SERVING_CFG_CHANGED,
        DATA_PH_CFG_CHANGED,
        DATA_ADLIST_CHANGED,
        DATA_ASSET_READY,

        // task
        TASK_BACKGROUND_FETCH,
        TASK_UNLOCK_REQUEST_POOL,
        TASK_ADPREVIEW,
        TASK_DOWNLOAD_PREVIEW_OK,
        TASK_SNAPSHOT,

        // events
        ACTIVE_PLACEMENT,
        DOWNLOAD_STRATEGY_CHANGED,
        AD_EVENT,
        AD_REQUEST,
        AD_REMOVE,

        VIDEO_VIEW,

        // state
        NETWORK_CHANGED,

        // event tracking
        EVENT_TRACKING,

        // mem cleanup
        CLEANUP
    }

    /**
     * Snapshot of one listener and its event types. The types are keyed by enum ordinal, so
     * reordering the constants changes which int a sender must put under "type".
     */
    class Registration {
        public EventListener listener = null;
        public SparseBooleanArray types = null;

        public Registration(EventListener listener) {
            this.listener = listener;
            this.types = new SparseBooleanArray();

            List<EventType> registerEventTypes = listener.getEventTypes();
            if (null != registerEventTypes) {
                for (EventType type : registerEventTypes) {
                    // A type listed twice just sets the same key again.
                    types.put(type.ordinal(), true);
                }
            }
        }
    }

    private List<Registration> registrations = null;

    public EventDispatcher() {
        this.registrations = new ArrayList<Registration>();
    }

    public void register(EventListener listener) {
        try {
            if (null == listener) {
                return;
            }

            // Listeners are compared by identity, so registering the same object twice is ignored
            // and its types are not read again.
            for (Registration registration : registrations) {
                if (registration.listener == listener) {
                    return;
                }
            }

            registrations.add(new Registration(listener));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void dispatch(Bundle args) {
        if (null == args) {
            return;
        }

        try {
            // Bundle.getInt returns 0 when the key is missing, and 0 is the ordinal of UNKNOWN. A
            // bundle without "type" therefore reaches only listeners that registered UNKNOWN.
            int type = args.getInt("type");

            for (Registration registration : registrations) {
                // SparseBooleanArray.get returns false for a key never put, so unlisted types are
                // skipped.
                if (registration.types.get(type)) {
                    if (registration.listener != null) {
                        try {
                            registration.listener.onEvent(args);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
