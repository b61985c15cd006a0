package com.torrobex.sdk.triggerresponse;

import com.torrobex.sdk.prefetch.SdkController;

public class TriggerHostFactory {
    public static SdkTriggerHost create(SdkController controller) {
        // A null controller yields null instead of an instance, so callers must check the result.
        if (null == controller) return null;

        return new SdkTriggerHost(
                controller.getLock(),
                controller.getContext(),
                controller.getExecutor(),
                controller.getConfig(),
                controller.getSessionState()
                );
    }
}
