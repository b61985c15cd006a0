/*
 * Checks AdValidator against two filters parsed from JSON: one with max_frequency 2 and background
 * false, and one that is empty. isFiltered drops an ad once its count reaches the cap.
 * isSessionBlocked blocks only a background session under the filter that disallows background.
 */
package com.torrobex.sdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrobex.sdk.config.ProfileFilter;
import com.torrobex.sdk.prefetch.SdkController.ContextState.Visibility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdValidatorTest {

    @Test
    public void capsAdsPerSessionAndServesInBackgroundOnlyWhenAllowed() throws Exception {
        ProfileFilter capped = ProfileFilter.fromJson(new JSONObject("{'max_frequency': 2, 'background': false}"));
        ProfileFilter open = ProfileFilter.fromJson(new JSONObject("{}"));

        // With a cap of 2, a count of 1 passes and a count of 2 is filtered, so the cap bites at
        // equality. The empty filter sets no cap, so even 50 passes.
        assertFalse(AdValidator.isFiltered(null, Visibility.FOREGROUND, capped, 1));
        assertTrue(AdValidator.isFiltered(null, Visibility.FOREGROUND, capped, 2));
        assertFalse(AdValidator.isFiltered(null, Visibility.FOREGROUND, open, 50));

        assertTrue(AdValidator.isSessionBlocked(Visibility.BACKGROUND, null, capped));
        assertFalse(AdValidator.isSessionBlocked(Visibility.FOREGROUND, null, capped));
        assertFalse(AdValidator.isSessionBlocked(Visibility.BACKGROUND, null, open));
    }
}
