/*
 * Defines the shared base for trigger responses. It holds the action, the value and three flags,
 * reads them from a JSON config, and writes them to and reads them from a Parcel in a fixed order.
 * Subclasses append their own Parcel fields after the base fields and implement execute. They use
 * openUrl to start either the in-app web activity or a plain view intent, depending on the inApp
 * flag.
 */
package com.torrobex.sdk.triggerresponse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TriggerResponse implements Parcelable {
    protected String action = null;
    protected String value = null;

    protected boolean debug = false;
    protected boolean inApp = false;
    protected boolean repeatable = true;
    protected TriggerHost host = null;

    /**
     * Only keys that are present overwrite the defaults (inApp false, repeatable true). This
     * method never reads "value", which is left to subclasses. It returns false only when the
     * config is null.
     */
    public boolean parseConfig(boolean isDebug, JSONObject config) throws JSONException {
        if (null == config) {
            return false;
        }

        debug = isDebug;
        if (config.has("action")) {
            action = config.optString("action");
        }
        if (config.has("inapp")) {
            inApp = config.optBoolean("inapp", false);
        }
        if(config.has("repeatable")) {
            repeatable = config.optBoolean("repeatable", true);
        }

        return true;
    }

    public abstract void execute(TriggerHost triggerHost);

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    /**
     * Does nothing for a null context or an empty URL. FLAG_ACTIVITY_NEW_TASK is added because the
     * context may not be an Activity. Start failures, such as no matching activity, are caught and
     * logged only in develop builds.
     */
    protected void openUrl(Context context, String url) {
        try {
            if (null == context || StringUtils.isEmpty(url)) {
                return;
            }

            if (inApp) {
                Intent intent = new Intent();
                // The in-app path passes the URL to that activity under the "mUrlPath" extra key.
                intent.setClassName(context, "com.torrobex.sdk.WebViewActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bd = new Bundle();
                bd.putString("mUrlPath", url);
                intent.putExtras(bd);
                context.startActivity(intent);
            } else {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
        }
    }

    public boolean isRepeatable() {
        return this.repeatable;
    }

    /**
     * Writes action, value, and then the three flags as one boolean array. readFields must read
     * them back in exactly this order.
     */
    protected void writeFields(Parcel out) {
        out.writeString(action);
        out.writeString(value);
        out.writeBooleanArray(new boolean[] {
            debug, inApp, repeatable
        });
    }

    protected void readFields(Parcel in) {
        action = in.readString();
        value = in.readString();
        // The array length of 3 must match the three flags that writeFields writes.
        boolean[] raws = new boolean[3];
        in.readBooleanArray(raws);
        debug = raws[0];
        inApp = raws[1];
        repeatable = raws[2];
    }
}
