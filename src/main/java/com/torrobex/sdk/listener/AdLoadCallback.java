package com.torrobex.sdk.listener;

import com.torrobex.sdk.model.ADProfile;

/**
 * Answers one profile request: the profile with its images loaded, or a failure code (-1).
 */
public interface AdLoadCallback {
    public void onADLoaded(String key, ADProfile profile);
    public void onFailed(ADProfile profile, int errorCode);
}
