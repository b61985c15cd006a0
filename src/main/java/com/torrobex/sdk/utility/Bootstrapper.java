/*
 * Checks for a newer core at most once per refresh interval. The config fetch and the jar download
 * both go through one NetworkTaskRunner. MetadataCache holds the last check time and the saved
 * config. The listener is called on the main handler only after the download succeeds and the
 * config is saved, and it is read when that post runs.
 */
package com.torrobex.sdk.utility;

import android.content.Context;
import android.os.Handler;

import com.torrobex.sdk.config.SdkEnvironment;
import com.torrobex.sdk.manager.MetadataCache;

import java.io.File;

import org.json.JSONObject;

/**
 * Fetches the core: reads the CDN config {updated_time, url, md5} from SdkEnvironment.baseUrl and,
 * when it is newer than the saved one, downloads url to sdkpatch/sdk.jar, saves the config and
 * tells the loader on the main looper.
 */
public class Bootstrapper {

  public static interface SdkUpdateListener {
    void onSdkUpdated();
  }

  private Context mContext = null;
  private MetadataCache mMetadataCache = null;
  private Handler mMainHandler = null;
  private SdkUpdateListener mListener = null;
  private NetworkTaskRunner mRunner = new NetworkTaskRunner();

  public Bootstrapper(Context context, MetadataCache metadataCache, Handler mainHandler) {
    mContext = context;
    mMetadataCache = metadataCache;
    mMainHandler = mainHandler;
  }

  public void setLoaderManager(SdkUpdateListener listener) {
    mListener = listener;
  }

  public void start() {
    long now = System.currentTimeMillis();
    // The interval is compared with a difference in milliseconds. For example, with an interval of
    // 3600000, a check made 1000 s ago returns here.
    if (now - mMetadataCache.getLastCheckTime() < mMetadataCache.getRefreshInterval()) {
      return;
    }
    // The time is stored before the fetch, so a failed fetch also waits a full interval before the
    // next try.
    mMetadataCache.setLastCheckTime(now);

    mRunner.fetchJson(SdkEnvironment.baseUrl, null, new NetworkTaskRunner.ResponseCallback() {
      @Override
      public void onSuccess(final JSONObject config) {
        String url = config.optString("url", null);
        // A missing updated_time counts as 0, so it never beats a saved time of 0 or more.
        if (url == null || config.optLong("updated_time", 0) <= mMetadataCache.getUpdatedTime()) {
          return;
        }

        File jar = new File(mContext.getDir("sdkpatch", Context.MODE_PRIVATE), "sdk.jar");
        mRunner.downloadFile(url, jar, new NetworkTaskRunner.ResponseCallback() {
          @Override
          public void onSuccess(JSONObject response) {
            // The config is saved only after the download, so a failed download keeps the old
            // updated_time and the next check tries again.
            mMetadataCache.saveMetadata(config);
            mMainHandler.post(new Runnable() {
              @Override
              public void run() {
                if (mListener != null) {
                  mListener.onSdkUpdated();
                }
              }
            });
          }

          @Override
          public void onFailure(int status) {
            SdkLog.warn("sdk download failed: %d", status);
          }
        });
      }

      @Override
      public void onFailure(int status) {
        SdkLog.warn("sdk config fetch failed: %d", status);
      }
    });
  }
}
