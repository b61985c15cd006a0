/*
 * Trigger response that opens its configured "value" string and then releases the host. Its parcel
 * holds only the base fields.
 */
package com.torrobex.sdk.triggerresponse;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens "value" as-is, in-app or through the system, per the inapp flag.
 */
public class RedirectHandler extends TriggerResponse {

    public RedirectHandler() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads back exactly these fields, so a new field needs changes on
        // both sides.
        writeFields(out);
    }

    public RedirectHandler(Parcel in) {
        readFields(in);
    }

    public static final Parcelable.Creator<RedirectHandler> CREATOR =
            new Parcelable.Creator<RedirectHandler>() {
                @Override
                public RedirectHandler createFromParcel(Parcel source) {
                    return new RedirectHandler(source);
                }

                @Override
                public RedirectHandler[] newArray(int size) {
                    return new RedirectHandler[size];
                }
            };

    @Override
    public boolean parseConfig(boolean isDebug, JSONObject config) throws JSONException {
        // The base step returns false for a null config, and the factory then drops this handler.
        if (false == super.parseConfig(isDebug, config)) {
            return false;
        }

        // An empty string present under "value" still replaces the old value, and openUrl then
        // skips it.
        if (config.has("value")) {
            value = config.optString("value");
        }

        return true;
    }

    @Override
    public void execute(TriggerHost triggerHost) {
        // openUrl does nothing for an empty value, but the host is still released.
        openUrl(triggerHost.getContext(), value);

        triggerHost.release();
    }
}
