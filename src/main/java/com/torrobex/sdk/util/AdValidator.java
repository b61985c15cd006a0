package com.torrobex.sdk.util;

import com.torrobex.sdk.config.ProfileFilter;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.prefetch.SdkController.ContextState.Visibility;

/**
 * Applies the serving config's ProfileFilter; true means the profile or session is rejected.
 */
public class AdValidator {

    /**
     * Rejects once the session has shown the filter's maximum number of ads (frequency is the count
     * of ads shown so far).
     */
    public static boolean isFiltered(ADProfile profile, Visibility visibility, ProfileFilter filter, int frequency) {
        return filter != null && filter.getMaxFrequency() > 0 && frequency >= filter.getMaxFrequency();
    }

    /**
     * Blocks serving and prefetch in background unless the filter allows it.
     */
    public static boolean isSessionBlocked(Visibility visibility, SdkController controller, ProfileFilter filter) {
        return filter != null && !filter.isBackgroundAllowed() && visibility == Visibility.BACKGROUND;
    }
}
