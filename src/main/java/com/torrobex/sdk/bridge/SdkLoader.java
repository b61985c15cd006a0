/*
 * Loads sdk.jar from the app's private sdkpatch directory into a DexClassLoader at most once. It
 * then hands that loader to registered LoaderCallbacks and posts the queued NamedTasks to the main
 * handler. Callbacks added after loading are called at once; earlier ones are held weakly until
 * loadSdkJar succeeds, as onSdkUpdated triggers. Queued tasks are posted only after every callback
 * has been told, so each callback sees the loader before any deferred task runs.
 */
package com.torrobex.sdk.bridge;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.torrobex.sdk.config.ServerEnvironment;
import com.torrobex.sdk.utility.Bootstrapper;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class SdkLoader implements Bootstrapper.SdkUpdateListener {

  /**
   * A null key means the task never replaces, and is never replaced by, another pending task.
   */
  public static abstract class NamedTask implements Runnable {
    public final String key;
    public NamedTask() {
      this.key = null;
    }
    public NamedTask(String key) {
      this.key = key;
    }
  }

  public static interface LoaderCallback {
    public void onLoaded(DexClassLoader loader);
  }

  private Context appContext = null;
  private Handler mainHandler = null;
  private DexClassLoader loader = null;
  /**
   * Weak references let a callback that nothing else references be collected instead of being kept
   * alive here.
   */
  private List<WeakReference<LoaderCallback>> callbacks = null;
  private List<NamedTask> pendingTasks = null;

  public SdkLoader(Context context, Handler mainHandler) {
    this.appContext = context;
    this.mainHandler = mainHandler;
    this.callbacks = new LinkedList<WeakReference<LoaderCallback>>();
    this.pendingTasks = new LinkedList<NamedTask>();
  }

  private File dexDirectory() {
    return this.appContext.getDir("dex", Context.MODE_PRIVATE);
  }

  private File sdkJarFile() {
    return new File(this.appContext.getDir("sdkpatch", Context.MODE_PRIVATE), "sdk.jar");
  }

  public synchronized void loadSdkJar() {
    // Without the jar nothing loads, and callbacks and tasks keep waiting; once a loader exists,
    // later calls do nothing.
    if (!sdkJarFile().exists()) {
      return;
    }
    if (this.loader != null) {
      return;
    }

    try {
      // Optimized output goes to the private dex directory. With the app's class loader as parent,
      // classes the app already has are found there first.
      this.loader = new DexClassLoader(this.sdkJarFile().getAbsolutePath(),
                                       this.dexDirectory().getAbsolutePath(),
                                       null, this.appContext.getClassLoader());
      notifyCallbacks();
    } catch (Exception e) {
      SdkLog.error(e);
    }
  }

  public synchronized void addLoaderCallback(LoaderCallback cb) {
    if (cb == null) {
      return;
    }
    if (this.loader != null) {
      cb.onLoaded(this.loader);
    } else {
      this.callbacks.add(new WeakReference<LoaderCallback>(cb));
    }
  }

  private void notifyCallbacks() {
    for (WeakReference<LoaderCallback> cbPointer : callbacks) {
      try {
        // A callback that has been collected reads as null and is skipped.
        if (cbPointer.get() != null) {
          cbPointer.get().onLoaded(loader);
        }
      } catch (Exception e) {
        SdkLog.error(e);
      }
    }
    callbacks.clear();

    runPendingTasks();
  }

  @Override
  public void onSdkUpdated() {
    if (ServerEnvironment.isDevelop) {
      new Handler(this.appContext.getMainLooper()).post(new Runnable() {
        public void run() {
          Toast.makeText(appContext, "SDK Core updated", Toast.LENGTH_LONG).show();
        }
      });
    }

    loadSdkJar();
  }

  // A task with a key replaces the pending task that has the same key.
  public synchronized void addPendingTask(NamedTask task) {
    if (pendingTasks != null) {
      if (task.key != null) {
        for (NamedTask pendingTask : pendingTasks) {
          if (pendingTask.key == task.key) {
            pendingTasks.remove(pendingTask);
            break;
          }
        }
      }
      pendingTasks.add(task);
    }
  }

  private synchronized void runPendingTasks() {
    if (mainHandler != null) {
      for (Runnable task : pendingTasks) {
        // Tasks are posted rather than run here, so they execute in order on the handler's thread
        // after this synchronized call returns.
        mainHandler.post(task);
      }
      pendingTasks.clear();
    }
  }

}
