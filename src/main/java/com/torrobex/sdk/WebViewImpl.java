/*
 * Builds the browser screen entirely in code and drives it from WebView callbacks. onCreate must
 * run first: it assigns the view fields that every later lifecycle method and listener reads, and
 * it stacks the bar, progress line, divider and WebView in one vertical layout. It then loads the
 * intent's address unless saved history could be restored. As each page starts and finishes, the
 * WebViewClient calls showPage to refresh the address line and the back and forward buttons. The
 * WebChromeClient feeds load progress and the page title into the bar, and onSaveInstanceState and
 * onDestroy pass the history and teardown on to the WebView.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.util.TextMeasure;

/**
 * The in-app browser (WebViewActivity loads it by name through ActivityProxy): the page of the
 * "mUrlPath" extra in a WebView, under a navigation bar with back and forward while the page has
 * a history, the page's title and address, and a close button; a progress line shows while a
 * page loads. Back leaves it.
 */
public class WebViewImpl {
    /**
     * The host activity: every view is created with it, and the close button and onBackPressed
     * finish it.
     */
    private Activity activity = null;
    private ScreenLayout screen = null;
    /**
     * Set only by onCreate; onNewIntent, onResume, onPause, onDestroy and onSaveInstanceState
     * dereference it, so none of them may run before onCreate.
     */
    private WebView webView = null;
    private Button backButton = null;
    private Button forwardButton = null;
    private TextView titleView = null;
    private TextView urlView = null;
    private ProgressBar progressBar = null;

    public WebViewImpl(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        // A window feature can only be requested before content is added, so this has to come
        // before the setContentView call at the end of onCreate.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        screen = ScreenLayout.getInstance(activity);
        AdConfig adConfig = AdConfig.getInstance(activity);

        RelativeLayout bar = new RelativeLayout(activity);
        bar.setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                screen.getDimension(Dimension.WEB_VIEW_NAVGATION_BAR_HEIGHT)));
        // Ids 1 and 2 are the anchors for the RIGHT_OF rules below: forward sits right of back (id
        // 1), and the title block sits right of forward (id 2).
        backButton = createDirectButton("Back", 1);
        bar.addView(backButton);
        forwardButton = createDirectButton("Forward", 2);
        ((RelativeLayout.LayoutParams) forwardButton.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 1);
        bar.addView(forwardButton);

        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setId(3);
        // The title block starts at WEB_VIEW_TITLE_WIDTH, the width used while both buttons are
        // hidden, which matches their initial GONE state; showPage switches it once either button
        // appears.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                screen.getDimension(Dimension.WEB_VIEW_TITLE_WIDTH), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, 2);
        params.leftMargin = screen.getDimension(Dimension.WEB_VIEW_TITLE_MARGIN_LEFT);
        params.topMargin = screen.getDimension(Dimension.WEB_VIEW_TITLE_MARGIN_TOP);
        titles.setLayoutParams(params);
        titleView = createLine(Dimension.WEB_VIEW_TITLE_TEXT_SIZE, Color.BLACK);
        titles.addView(titleView);
        urlView = createLine(Dimension.WEB_VIEW_URL_TEXT_SIZE, Color.DKGRAY);
        titles.addView(urlView);
        bar.addView(titles);

        ImageButton closeButton = new ImageButton(activity);
        params = new RelativeLayout.LayoutParams(screen.getDimension(Dimension.WEB_VIEW_CLOSE_BTN_SIZE),
                screen.getDimension(Dimension.WEB_VIEW_CLOSE_BTN_SIZE));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButton.setLayoutParams(params);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setImageDrawable(adConfig.getDrawable("btn_close_nm.png"));
        // The touch listener is given the btn_close_at image together with the btn_close_nm image
        // that the button shows by default.
        closeButton.setOnTouchListener(TextMeasure.createTouchListener(
                adConfig.getDrawable("btn_close_at.png"), adConfig.getDrawable("btn_close_nm.png")));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        bar.addView(closeButton);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the 0 to 100 range that onProgressChanged reports, so progress
        // is set without scaling.
        progressBar.setMax(100);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                screen.getDimension(Dimension.WEB_VIEW_PROGRESS_HEIGHT)));
        View line = new View(activity);
        line.setBackgroundColor(Color.LTGRAY);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                screen.getDimension(Dimension.WEB_VIEW_DIVISION_LINE_HEIGHT)));

        webView = new WebView(activity);
        // Height 0 with weight 1 lets the WebView take all the vertical space left after the bar,
        // the progress line and the divider.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // showPage runs both when a load starts and when it finishes, so the buttons
                // follow the history at each point.
                showPage(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // GONE rather than INVISIBLE, so the divider and the page move up into the freed
                // space while nothing loads.
                progressBar.setVisibility(View.GONE);
                showPage(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title line is filled only here; showPage sets the address but never the
                // title.
                titleView.setText(title);
            }
        });

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.addView(bar);
        root.addView(progressBar);
        root.addView(line);
        root.addView(webView);
        activity.setContentView(root);

        // On a first start the bundle is null and restoreState is not called. restoreState returns
        // null when the bundle holds no usable WebView state. In both cases the address from the
        // launching intent is loaded instead.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            onNewIntent(activity.getIntent());
        }
    }

    private Button createDirectButton(String word, int id) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(word);
        // Pixel units, because the ScreenLayout dimensions are used as raw pixel sizes throughout
        // this class, as in the layout params.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getDimension(Dimension.WEB_VIEW_URL_TEXT_SIZE));
        button.setPadding(0, 0, 0, 0);
        button.setLayoutParams(new RelativeLayout.LayoutParams(screen.getDimension(Dimension.WEB_VIEW_DIRECT_BTN_WIDTH),
                screen.getDimension(Dimension.WEB_VIEW_DIRECT_BTN_HEIGHT)));
        // Hidden until showPage finds history in that direction.
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // backButton is read at click time, after createDirectButton has returned and the
                // field has been set, so the comparison works even though the listener is built
                // first. Any other button counts as forward.
                if (v == backButton) {
                    webView.goBack();
                } else {
                    webView.goForward();
                }
            }
        });
        return button;
    }

    private TextView createLine(Dimension textSize, int color) {
        TextView line = new TextView(activity);
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, screen.getDimension(textSize));
        line.setTextColor(color);
        line.setSingleLine(true);
        return line;
    }

    /**
     * The bar shows the page's address, and back and forward while the page has a history (the
     * title then makes room for them).
     */
    private void showPage(String url) {
        urlView.setText(url);
        backButton.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.GONE);
        // The parent is the vertical title block built in onCreate; its width is changed here.
        View titles = (View) titleView.getParent();
        // Example: on the first page canGoBack and canGoForward are both false, so the block keeps
        // WEB_VIEW_TITLE_WIDTH. After one link is followed, canGoBack is true, back appears, and
        // the block narrows to WEB_VIEW_TITLE_WIDTH2.
        titles.getLayoutParams().width = screen.getDimension(webView.canGoBack() || webView.canGoForward()
                ? Dimension.WEB_VIEW_TITLE_WIDTH2 : Dimension.WEB_VIEW_TITLE_WIDTH);
        // Changing the width on the existing LayoutParams has no effect until a new layout pass,
        // which this requests.
        titles.requestLayout();
    }

    /**
     * Opens the address the intent carries.
     */
    public void onNewIntent(Intent intent) {
        String url = intent.getStringExtra("mUrlPath");
        // An intent without the extra leaves the current page as it is.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Releases the WebView; nothing may touch webView after this.
        webView.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Writes the back and forward history into the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Finishes even when the page has history; moving back through pages is possible only with the
     * bar's button.
     */
    public void onBackPressed() {
        activity.finish();
    }
}
