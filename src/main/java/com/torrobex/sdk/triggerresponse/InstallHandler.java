/*
 * Provides the trigger response that opens an install target when executed. parseConfig reads
 * "value" and marks whether it is an http or https URL. execute then opens that URL as it is, or
 * builds a market details link from it, and afterwards releases the host. The isUrl flag is
 * written to the Parcel after the base fields and read back in the same position.
 */
package com.torrobex.sdk.triggerresponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrobex.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallHandler extends TriggerResponse {
    private boolean isUrl = false;

    public InstallHandler() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeFields(out);
        // Written after the base fields, so the Parcel constructor must read it last, as it does.
        out.writeInt(isUrl ? 1 : 0);
    }

    public InstallHandler(Parcel in) {
        readFields(in);
        isUrl = in.readInt() == 1 ? true : false;
    }

    public static final Parcelable.Creator<InstallHandler> CREATOR =
            new Parcelable.Creator<InstallHandler>() {
                @Override
                public InstallHandler createFromParcel(Parcel source) {
                    return new InstallHandler(source);
                }

                @Override
                public InstallHandler[] newArray(int size) {
                    return new InstallHandler[size];
                }
            };

    @Override
    public boolean parseConfig(boolean isDebug, JSONObject config) throws JSONException {
        // The base method returns false only for a null config, and the factory then discards this
        // handler.
        if (false == super.parseConfig(isDebug, config)) {
            return false;
        }

        // Only this subclass reads "value". An empty value leaves isUrl false.
        if (config.has("value")) {
            value = config.optString("value");
            if (!StringUtils.isEmpty(value)) {
                this.isUrl = value.startsWith("http://") || value.startsWith("https://");
            }
        }

        return true;
    }

    @Override
    public void execute(TriggerHost triggerHost) {
        String url;
        if (isUrl) {
            url = value;
        } else {
            url = String.format("market://details?id=%s", value);
        }

        openUrl(triggerHost.getContext(), url);

        // The host is released after every execute, whether or not the activity started, because
        // openUrl swallows its own failures.
        triggerHost.release();
    }
}
