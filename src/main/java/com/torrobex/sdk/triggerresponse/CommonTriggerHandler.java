/*
 * Provides the trigger response that performs no navigation: execute only releases the host. It is
 * created directly with all its fields by TriggerResponseFactory.createCommon, or through
 * parseConfig for configs whose action is NONE. It is rebuilt from a Parcel through the shared
 * base-class field order.
 */
package com.torrobex.sdk.triggerresponse;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonTriggerHandler extends TriggerResponse {

    public CommonTriggerHandler() {
        super();
    }

    /**
     * Sets the fields directly without calling parseConfig, so inApp keeps its default of false.
     */
    public CommonTriggerHandler(boolean isDebug, String action, String value, boolean repeatable) {
        super();
        this.debug = isDebug;
        this.action = action;
        this.value = value;
        this.repeatable = repeatable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        writeFields(out);
    }

    /**
     * Reads the fields in the same order that writeFields writes them in writeToParcel.
     */
    public CommonTriggerHandler(Parcel in) {
        readFields(in);
    }

    public static final Parcelable.Creator<CommonTriggerHandler> CREATOR =
            new Parcelable.Creator<CommonTriggerHandler>() {
                @Override
                public CommonTriggerHandler createFromParcel(Parcel source) {
                    return new CommonTriggerHandler(source);
                }

                @Override
                public CommonTriggerHandler[] newArray(int size) {
                    return new CommonTriggerHandler[size];
                }
            };

    @Override
    public void execute(final TriggerHost triggerHost) {
        triggerHost.release();
    }
}
