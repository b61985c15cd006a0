/*
 * Builds the TriggerResponse subclass that matches a config's "action" and lets it parse the rest
 * of the config. It can also build a CommonTriggerHandler directly from an event type. Any failure
 * gives null.
 */
package com.torrobex.sdk.triggerresponse;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class TriggerResponseFactory {

    /**
     * Uses the event's lower-case name as both the action and the value.
     */
    public static TriggerResponse createCommon(boolean isDebug, EventType eventType, boolean repeatable) {
        String eventName = EventType.toLowerName(eventType);
        return new CommonTriggerHandler(isDebug, eventName, eventName, repeatable);
    }

    /**
     * Returns null when the config is null, lacks "action", names an action outside ActionType, or
     * fails parseConfig. An empty action selects CommonTriggerHandler through the default branch.
     */
    public static TriggerResponse create(boolean isDebug, JSONObject config) {
        TriggerResponse handler = null;
        try {
            ActionType actionType = parseActionType(config);
            switch (actionType) {
                case REDIRECT:
                    handler = new RedirectHandler();
                    break;
                case INSTALL:
                    handler = new InstallHandler();
                    break;
                case TRACKING:
                    handler = new ThirdPartyTrackingHandler();
                    break;
                default:
                    handler = new CommonTriggerHandler();
                    break;
            }

            if (!handler.parseConfig(isDebug, config)) {
                handler = null;
            }
        } catch (Exception e) {
            // Errors are logged only when the caller passes isDebug, not according to
            // SdkSettings.isDevelop.
            if (isDebug) {
                Logger.error(e);
            }

            handler = null;
        }

        return handler;
    }

    /**
     * getString throws when "action" is missing, and valueOf throws for names it does not
     * recognize. Both cases reach the catch in create. Matching ignores case, so "Redirect" gives
     * REDIRECT.
     */
    private static ActionType parseActionType(JSONObject config) throws JSONException {
        String action = config.getString("action");
        if (StringUtils.isEmpty(action)) {
            return ActionType.NONE;
        }

        return ActionType.valueOf(action.toUpperCase(Locale.US));
    }
}
