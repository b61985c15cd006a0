package com.torrobex.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.CrystalExpressListView;
import com.torrobex.sdk.DeferStreamAdapter;
import com.torrobex.sdk.manager.SdkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The example app's one screen: a news list with the SDK's stream ads of placement feed2 in it.
 */
public class FeedActivity extends Activity {
    public static final String TAG = "Example";
    public static final String PLACEMENT = "feed2";
    private static final String AD = "(ad)";

    final Handler handler = new Handler();
    final List<String> rows = new ArrayList<String>();
    NewsAdapter adapter;
    CrystalExpressListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkManager.getInstance(this).setEventListener(this, new ADEventListener() {
            @Override
            public void onAdImpression(String placement) {
                Log.i(TAG, "onAdImpression " + placement);
            }

            @Override
            public void onAdClick(String placement, String url) {
                Log.i(TAG, "onAdClick " + placement + " " + url);
            }
        });

        showFeed.run();
    }

    /**
     * The stream adapter needs the SDK's core and the placement hierarchy, which the SDK fetches
     * on its first start: the list shows once the SDK knows the placement.
     */
    private final Runnable showFeed = new Runnable() {
        @Override
        public void run() {
            if (SdkManager.getInstance(FeedActivity.this).getPlacementNames(PLACEMENT) == null) {
                handler.postDelayed(this, 500);
                return;
            }
            for (int i = 0; i < 40; ++i) {
                rows.add("news " + i);
            }
            adapter = new NewsAdapter();
            adapter.setActive();
            list = new CrystalExpressListView(FeedActivity.this);
            list.setAdapter(adapter);
            setContentView(list);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SdkManager.getInstance(this).onResume(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(showFeed);
        super.onDestroy();
    }

    class NewsAdapter extends DeferStreamAdapter {
        NewsAdapter() {
            super(FeedActivity.this, PLACEMENT);
        }

        @Override
        public int getDefaultMinPosition(int position) {
            return position;
        }

        /**
         * The SDK has an ad for row target: an ad row goes in there.
         */
        @Override
        public int onADLoaded(int target) {
            Log.i(TAG, "onADLoaded " + target);
            if (target > rows.size()) {
                return -1;
            }
            rows.add(target, AD);
            notifyDataSetChanged();
            return target;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // asking for each row's ad is also how the SDK learns what the list shows
            View ad = getAD(position);
            if (ad != null) {
                return ad;
            }
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(FeedActivity.this);
            text.setText(rows.get(position));
            return text;
        }
    }
}
