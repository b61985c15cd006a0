/*
 * Loads an SDK jar from the app's private "sdkpatch" directory into a DexClassLoader and passes
 * that loader to registered callbacks. Callbacks registered before loading are fired once loading
 * succeeds and are then cleared. Callbacks registered after loading get the loader at once. Queued
 * tasks are posted to the main handler right after those callbacks, and onSdkUpdated retries the
 * load.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.torrobex.sdk.config.SdkEnvironment;
import com.torrobex.sdk.utility.Bootstrapper.SdkUpdateListener;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class DexLoaderManager implements SdkUpdateListener {

  public static interface LoaderCallback {

    void onLoaded(DexClassLoader loader);
  }

  public static abstract class PendingTask implements Runnable {

    public final String key;

    public PendingTask() {
      this(null);
    }

    public PendingTask(String key) {
      this.key = key;
    }
  }

  private Context mContext = null;
  private Handler mMainHandler = null;

  private DexClassLoader mDexLoader = null;

  /**
   * Held weakly, so a callback with no other strong reference may be collected before loading and
   * is then skipped.
   */
  private List<WeakReference<LoaderCallback>> mLoaderCallbacks = null;
  private List<PendingTask> mPendingTasks = null;

  public DexLoaderManager(Context context, Handler mainHandler) {
    mContext = context;
    mMainHandler = mainHandler;

    mLoaderCallbacks = new LinkedList<WeakReference<LoaderCallback>>();
    mPendingTasks = new LinkedList<PendingTask>();
  }

  private File getDexDirectory() {
    return mContext.getDir("dex", Context.MODE_PRIVATE);
  }

  private File getSdkJarFile() {
    File sdkPatchDir =
        mContext.getDir("sdkpatch", Context.MODE_PRIVATE);
    return new File(sdkPatchDir, "sdk.jar");
  }

  /**
   * Only the first successful call creates a loader; with the jar absent or a loader already set,
   * it returns at once. If construction throws, mDexLoader stays null and queued callbacks wait
   * for a later call. Optimized dex goes to the private "dex" directory, with the app class loader
   * as parent.
   */
  public synchronized void loadSdkJar() {
    if (!getSdkJarFile().exists()) {
      return;
    }

    if (null != mDexLoader) {
      return;
    }
    
    try {
      mDexLoader = new DexClassLoader(getSdkJarFile().getAbsolutePath(),
          getDexDirectory().getAbsolutePath(), null, mContext.getClassLoader());
      notifyCallbacks();
    } catch (Exception e) {
      SdkLog.error(e);
    }
  }

  /**
   * After loading, the callback runs immediately on the calling thread while this lock is held.
   */
  public synchronized void registerCallback(LoaderCallback callback) {
    if (null == callback) {
      return;
    }

    if (null != mDexLoader) {
      callback.onLoaded(mDexLoader);
    } else {
      mLoaderCallbacks.add(new WeakReference<LoaderCallback>(callback));
    }
  }

  /**
   * Called only from loadSdkJar, under its lock; an exception from one callback is logged and the
   * rest still run.
   */
  private void notifyCallbacks() {
    for (WeakReference<LoaderCallback> wkCallback : mLoaderCallbacks) {
      try {
        if (null != wkCallback.get()) {
          wkCallback.get().onLoaded(mDexLoader);
        }
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    mLoaderCallbacks.clear();

    runPendingTasks();
  }

  @Override
  public void onSdkUpdated() {
    if (SdkEnvironment.debug) {
      Handler mainHandler = new Handler(mContext.getMainLooper());

      mainHandler.post(new Runnable() {

        @Override
        public void run() {
          Toast.makeText(mContext, "SDK Core updated", Toast.LENGTH_LONG).show();
        }
        
      });
    }
    loadSdkJar();
  }

  /**
   * A task with a key replaces the first queued task whose key is the same String reference; a
   * null key always appends.
   */
  public synchronized void enqueueTask(PendingTask task) {
    if (null != mPendingTasks) {
      if (null != task.key) {
        for (PendingTask t : mPendingTasks) {
          if (t.key == task.key) {
            mPendingTasks.remove(t);
            break;
          }
        }
      }
      mPendingTasks.add(task);
    }
  }

  /**
   * Tasks run later on the handler's thread; without a handler the queue is kept.
   */
  private synchronized void runPendingTasks() {
    if (null != mMainHandler) {
      for (PendingTask task : mPendingTasks) {
        mMainHandler.post(task);
      }
      mPendingTasks.clear();
    }
  }
}
