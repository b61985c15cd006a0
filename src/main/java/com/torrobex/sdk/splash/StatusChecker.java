/*
 * Runs one poll of AdManager's ad-list state on a SplashLoadingActivity's handler and decides the
 * next step: start the preview, reset and show an error, or poll again.
 */
package com.torrobex.sdk.splash;

import com.torrobex.sdk.model.AdListState;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.AdTracker;
import com.torrobex.sdk.util.Logger;

class StatusChecker implements Runnable {
    final SplashLoadingActivity loadingActivity;

    StatusChecker(SplashLoadingActivity loadingActivity) {
        this.loadingActivity = loadingActivity;
    }

    @Override
    public void run() {
        // A cleared flag ends the polling chain; this is how resetFetching stops it.
        if (!loadingActivity.fetchingAdList) {
            return;
        }

        AdManager adManager = AdManager.getInstance(loadingActivity.activity);
        AdListState state = adManager.getAdListState();
        Logger.warn("check preview status[%s]", state);

        // States not listed below post another check, 1000 ms later.
        switch (state) {
            // Completion hides the dialog and starts the preview without reposting and without
            // clearing fetchingAdList.
            case COMPLETE_ADLIST:
                // Go to next state
                loadingActivity.hideProgress();
                AdTracker.startPreview(loadingActivity.activity);
                break;
            // Both error states clear the flag and the manager's fetch state before showing their
            // message, so no further check runs.
            case NETWORK_ERROR:
                loadingActivity.resetFetching();
                AdTracker.showNetworkError(loadingActivity.activity);
                break;
            case ERROR:
                loadingActivity.resetFetching();
                AdTracker.showError(loadingActivity.activity);
                break;
            default:
                loadingActivity.handler.postDelayed(loadingActivity.checkStatusTask, 1000);
                break;
        }
    }
}
