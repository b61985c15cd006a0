/*
 * Shows an HTML ad from the profile's TAG asset in a WebView with JavaScript enabled, plus a
 * spinner and a horizontal progress bar that are visible while a page loads. Any link the page
 * tries to open is reported as a click and handed to an external app instead of loading in the
 * card. When the profile has a DISMISS_TIME flag, an IntervalTimer is added to timedListeners. A
 * handler ticker then feeds it every 100 ms between startTimers and stopTimers, and the timer
 * calls the event listener's onDismiss when it elapses.
 */
package com.torrobex.sdk.expandable.card;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.expandable.card.CardFactory.CardEventListener;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.ADProfile.ProfileFlag;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.ui.view.widget.IntervalTimer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class WebCard extends AdPlayer {

    public static class WebCardFactory implements CardFactory {

        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat,
                ADProfile adProfile, CardEventListener listener) {
            return new WebCard(activity, adFormat, adProfile, listener);
        }
    }

    private ProgressBar centerSpinner = null;
    /**
     * Horizontal bar fed 0 to 100 by ProgressChromeClient; it is shown and hidden together with
     * centerSpinner.
     */
    private ProgressBar progressBar = null;

    // timelines
    protected List<ProgressListener> timedListeners = null;
    /**
     * -1 means no dismiss timer. Otherwise it holds the DISMISS_TIME flag value cast to long,
     * which drops any fraction.
     */
    private long dismissDelay = -1;

    public WebCard(Activity activity, AdFormat adFormat, ADProfile adProfile,
            CardEventListener listener) {
        super(activity, adFormat, adProfile, listener);
        // Created empty here; addContent adds the dismiss timer, and only when dismissDelay is
        // set.
        timedListeners = new ArrayList<ProgressListener>();
        if (profile.hasFlag(ProfileFlag.DISMISS_TIME)) {
            this.dismissDelay = (long)adProfile
                    .getFlagValue(ProfileFlag.DISMISS_TIME);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void addContent(RelativeLayout rootView) {
        super.addContent(rootView);

        int width = getContentWidth();
        int height = getContentHeight();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Assumes the TAG asset is an HtmlContent; any other asset type throws ClassCastException
        // here.
        HtmlContent html = (HtmlContent) profile.getAsset(AssetType.TAG);
        String source = html.getText();
        WebView webView = new PausableWebView(activity);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Overview mode with a wide viewport makes the WebView honour the page's viewport width
        // and zoom out so the page fits the view.
        webView.getSettings().setUseWideViewPort(true);
        WebViewClient webViewClient = new LinkWebViewClient();
        WebChromeClient webChromeClient = new ProgressChromeClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true);
        // The markup is loaded from the string rather than fetched, and is read as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, source, "text/html", "utf-8", null);
        // Do not accept any move event.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Consuming ACTION_MOVE blocks scrolling and dragging. Down and up return false,
                // so taps still reach the page and its links.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        return true;
                }
                return false;
            }
        });
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        rootView.addView(webView);

        // Given to the spinner so the progress bar can be placed BELOW it, since RelativeLayout
        // rules refer to views by id.
        final int PROGRESS_BAR_ID = 10001;
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerSpinner = new ProgressBar(activity);
        centerSpinner.setId(PROGRESS_BAR_ID);
        centerSpinner.setLayoutParams(params);
        // Both loading indicators start GONE; LinkWebViewClient shows them in onPageStarted and
        // hides them in onPageFinished.
        centerSpinner.setVisibility(View.GONE);
        rootView.addView(centerSpinner);

        params = new RelativeLayout.LayoutParams(
                getContentWidth() / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, PROGRESS_BAR_ID);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setLayoutParams(params);
        this.progressBar.setVisibility(View.GONE);
        this.progressBar.setProgress(0);
        rootView.addView(this.progressBar);

        // Ticking starts only when startTimers finds this list non-empty, so without the flag no
        // ticker runs.
        if (dismissDelay != -1) {
            timedListeners.add(new IntervalTimer(dismissDelay, new IntervalTimer.OnElapsedListener () {

                @Override
                public void onElapsed() {
                    if (eventListener != null) {
                        eventListener.onDismiss();
                    }
                }
            }));
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, matching the ProgressBar's default maximum of 100.
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private void openExternalUrl(String url) {
        try {
            String target = url;
            if (Uri.parse(target).getScheme() == null) {
                target = "http://" + target;
            }
            Uri uri = Uri.parse(target);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
        }
    }

    private class LinkWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // The decoded URL is only logged; a decoding failure does not stop the click
                // report or the external open below.
                Logger.info("%s", URLDecoder.decode(url, "UTF-8"));
            } catch (Exception e) {
                if (SdkSettings.isDevelop) {
                    Logger.error(e);
                }
            }
            // The click is reported before the external open. Returning true keeps the WebView
            // itself from loading the URL.
            clickListener.onClick(view);
            openExternalUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            centerSpinner.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            centerSpinner.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, icon);
        }
    }

    /**
     * Pauses the WebView when its window becomes GONE and resumes it when it becomes VISIBLE;
     * INVISIBLE changes neither state.
     */
    private class PausableWebView extends WebView {

        public PausableWebView(Context context) {
            super(context);
        }

        private boolean paused = false;

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);

            if (visibility == View.GONE) {
                // Reflection reaches onPause and onResume by name. If the lookup or call fails,
                // the exception is ignored and only the timer calls take effect.
                try {
                    // For compatible
                    WebView.class.getMethod("onPause").invoke(this);
                } catch (Exception ex) {
                    // ignore
                }
                // pauseTimers and resumeTimers act on the timers of every WebView in the app, not
                // only this one.
                pauseTimers();
                paused = true;
            } else if (visibility == View.VISIBLE) {
                try {
                    // For compatible
                    WebView.class.getMethod("onResume").invoke(this);
                } catch (Exception ex) {
                    // ignore
                }
                resumeTimers();
                paused = false;
            }
        }

        @Override
        public void onDetachedFromWindow() {
            // The view is destroyed on detach only if its last visibility change was to GONE.
            if (paused) {
                try {
                    destroy();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    // --- Worker Methods ---
    /**
     * Start ticking all timed listeners
     */
    @Override
    public boolean startTimers() {
        // When super.startTimers returns false, the ticker is not started and false is passed on.
        if (!super.startTimers()) {
            return false;
        }

        if (handler != null) {
            // The ticker is removed before it is posted, so a second startTimers call still leaves
            // a single ticker chain.
            if (this.timedListeners.size() > 0) {
                // Start ticker
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            }
        }
        return true;
    }

    @Override
    public boolean stopTimers() {
        if (!super.stopTimers()) {
            return false;
        }

        if (handler != null) {
            handler.removeCallbacks(ticker);
            // Each timed listener's onComplete is invoked only after the ticker has been removed.
            for (ProgressListener listener : timedListeners) {
                listener.onComplete();
            }
        }
        return true;
    }

    /**
     * Each run passes 0 to every timed listener rather than a played position, then reposts itself
     * 100 ms later. It stops when stopTimers removes it or when handler is null.
     */
    protected Runnable ticker = new Runnable() {

        @Override
        public void run() {
            for (ProgressListener timer : timedListeners) {
                timer.onProgress(0);
            }

            // Continue ticking
            if (handler != null) {
                handler.postDelayed(ticker, 100);
            }
        }
    };
}
