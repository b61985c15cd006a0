/*
 * Shows a black full-screen portrait page with a progress dialog while AdManager fetches the ad
 * list, and polls the fetch with a StatusChecker posted on a main-thread handler. fetchingAdList
 * ties the parts together: onCreate sets it before the first check, resetFetching clears it to end
 * the polling, and onBackPressed and onDestroy read it. StatusChecker reaches the package-level
 * fields and methods directly.
 */
package com.torrobex.sdk.splash;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torrobex.sdk.SplashAdActivity;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.Logger;

public class SplashLoadingActivity implements SplashAdActivity.IAdActivity {
    FragmentActivity activity = null;
    Handler handler = null;
    private ProgressDialog progressDialog = null;
    /**
     * While true, StatusChecker keeps polling and onDestroy ends the process.
     */
    boolean fetchingAdList = false;

    public SplashLoadingActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Creates the dialog on first use and shows it only if it is not already showing, so repeated
     * posts do not stack dialogs.
     */
    private Runnable showProgressTask = new Runnable() {

        @Override
        public void run() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Processing");
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    };
    Runnable checkStatusTask = new StatusChecker(this);

    private void showProgress() {
        // Removing first keeps at most one post of each task pending.
        handler.removeCallbacks(showProgressTask);
        handler.post(showProgressTask);
    }

    private void scheduleStatusCheck() {
        handler.removeCallbacks(checkStatusTask);
        handler.post(checkStatusTask);
    }

    final void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Clearing the flag makes the next StatusChecker run return without reposting, which ends the
     * poll; the manager's fetch state is reset too.
     */
    final void resetFetching() {
        fetchingAdList = false;
        hideProgress();

        AdManager adManager = AdManager.getInstance(activity);
        adManager.resetFetchState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created on onCreate's thread, the main thread, so the posted tasks run there.
        handler = new Handler();

        // Set before the first check is posted, since StatusChecker returns at once when the flag
        // is false.
        fetchingAdList = true;
        showProgress();
        scheduleStatusCheck();

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        RelativeLayout rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setLayoutParams(params);

        activity.setContentView(rootLayout);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onBackPressed() {
        // Backing out mid-fetch clears the flag first, so onDestroy does not kill the process.
        if (fetchingAdList) {
            resetFetching();
        }

        activity.finish();
    }

    @Override
    public void onDestroy() {
        activity = null;

        if (SdkSettings.isDevelop) {
            Logger.warn("preview mode on destroy mIsFetchAdListMode[" + fetchingAdList + "]");
        }

        // Destruction while the flag is still true ends the whole app process.
        if (fetchingAdList) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
    }
}
