/*
 * Pools in-stream ad views in two pools of four, video-format views in one and all others in the
 * other. When a pool is full, the view with the smallest getLeastUsedTime is destroyed. obtainView
 * reuses a view matching key and position or creates and pools a new one. findView and findViews
 * pick visible views in a position range, preferring the non-video pool and the view nearest the
 * range centre. Helpers are tracked by key through weak references; activate sets the current key,
 * and unregister and clearAll stop and destroy views.
 */
package com.torrobex.sdk.cache;

import android.app.Activity;

import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamViewPool {
    /**
     * Key of the helper last passed to activate; clearAll resets it to null.
     */
    private String currentKey = null;
    private ViewPool primaryPool = null;
    private ViewPool secondaryPool = null;
    /**
     * Weak references keep the map from holding helpers alive; clearAll resets only those still
     * reachable.
     */
    private Map<String, WeakReference<StreamHelper>> helperRefs = null;

    class ViewPool {
        private int capacity = 0;
        private List<InstreamADView> views = null;

        /**
         * Linear scan; the strict comparison keeps the earliest view in the list on ties. The view
         * is removed from the pool before it is destroyed.
         */
        private void evictOldest() {
            if (this.views == null || this.views.size() == 0) {
                return;
            }

            InstreamADView target = this.views.get(0);

            for (InstreamADView v : this.views) {
                if (target.getLeastUsedTime() > v.getLeastUsedTime()) {
                    target = v;
                }
            }

            this.views.remove(target);
            target.destroy();
        }

        public ViewPool(int size) {
            this.capacity = size;
            this.views = new ArrayList<InstreamADView>(size);
        }

        public boolean hasView(String key, int pos) {
            if (this.findView(key, pos) != null) {
                return true;
            }

            return false;
        }

        public InstreamADView findView(String key, int pos) {
            for (InstreamADView v : this.views) {
                if (v.isMatchPageKey(key, pos)) {
                    return v;
                }
            }

            return null;
        }

        public void removeByKey(String key) {
            // Matches are gathered first because removing from views inside its own for-each loop
            // would throw ConcurrentModificationException.
            List<InstreamADView> temp = new ArrayList<InstreamADView>();
            for (InstreamADView v : this.views) {
                if (v != null && v.getKey().equals(key)) {
                    temp.add(v);
                }
            }

            for (InstreamADView v : temp) {
                v.destroy();
                this.views.remove(v);
            }
        }

        public void clear() {
            for (InstreamADView v : this.views) {
                if (v != null) {
                    v.destroy();
                }
            }

            this.views.clear();
        }

        public void add(InstreamADView view) {
            if (this.views == null) {
                return;
            }

            // One view is evicted before adding, so a pool of capacity 4 holding 4 views still
            // holds 4 afterwards.
            if (this.views.size() >= capacity) {
                evictOldest();
            }

            this.views.add(view);
        }

        public void recycleExcept(InstreamADView view) {
            // A null view leaves the stamp at -1, so every view whose ADID is not -1 is reset.
            int stamp = -1;
            if (view != null) {
                stamp = view.getADID();
            }

            for (InstreamADView v : this.views) {
                if (v.getADID() != stamp) {
                    v.reset();
                }
            }
        }

        public void stopOutside(String key, int from, int to) {
            for (InstreamADView v : this.views) {
                // Every view for which isVisible is false for this range is stopped and hidden.
                if (!v.isVisible(key, from, to)) {
                    v.stop();
                    v.onHide();
                }
            }
        }

        public void stopByKey(String key) {
            for (InstreamADView v : this.views) {
                if (v.getKey().equals(key)) {
                    v.stop();
                    v.onHide();
                }
            }
        }

        public InstreamADView findClosest(String key, int from, int to) {
            // The range centre, e.g. from 3 to 8 gives floor(5.5) = 5; 100000 is the starting
            // distance any visible view must beat.
            int position = (int) Math.floor((from + to) * .5f);
            int offset = 100000;
            int target = -1;

            InstreamADView result = null;

            for (InstreamADView v : this.views) {
                if (v.isVisible(key, from, to)) {
                    StreamHelper.TransientProperties p = v.getProps();
                    int pos = Math.abs(p.getPosition() - position);
                    // target stays -1, so an equal distance replaces the pick whenever the
                    // position is above -1. With views at 4 and 6 around centre 5, the later one
                    // in the list wins.
                    if (pos < offset || (pos == offset && target < p.getPosition())) {
                        offset = pos;
                        result = v;
                    }
                }
            }

            return result;
        }
    }

    public StreamViewPool() {
        this.primaryPool = new ViewPool(4);
        this.secondaryPool = new ViewPool(4);

        this.helperRefs = new HashMap<String, WeakReference<StreamHelper>>();
    }

    public void register(StreamHelper helper) {
        this.helperRefs.put(helper.getKey(), new WeakReference<StreamHelper>(helper));
    }

    public void recycleExcept(InstreamADView view) {
        this.primaryPool.recycleExcept(view);
        this.secondaryPool.recycleExcept(view);
    }

    public int lookupState(String ownerKey, int position) {
        // Returns -2 when either pool has a view for this key and position, -1 otherwise.
        boolean active = this.secondaryPool.hasView(ownerKey, position)
                    || this.primaryPool.hasView(ownerKey, position);

        if (active) {
            return -2;
        }

        return -1;
    }

    public InstreamADView obtainView(Activity context, int type, String group, String key,
            ADProfile profile, StreamHelper.TransientProperties meta, int placementIndex, int streamIndex) {
        InstreamADView v = null;

        ViewPool pool = null;
        // Video formats go to the secondary pool, all other formats to the primary one.
        if (ADProfile.Format.isVideo(profile.getFormat())) {
            pool = this.secondaryPool;
        } else {
            pool = this.primaryPool;
        }

        // A reused view is only touched, so it counts as used now. It is not rebound, so type,
        // group, profile and meta are ignored.
        v = pool.findView(key, placementIndex);
        if (v != null) {
            v.touch();
        } else {
            v = new InstreamADView(context);
            v.initProperties(type, group, key, profile, meta, streamIndex, false);

            // Tells the framework this new view keeps no transient state that must be preserved.
            v.setHasTransientState(false);
            pool.add(v);
        }
        return v;
    }

    public InstreamADView findView(String key, int from, int to) {
        // A match in the primary pool is returned even when the secondary pool holds one nearer
        // the centre.
        InstreamADView v = this.primaryPool.findClosest(key, from, to);

        if (v != null) {
            return v;
        }

        return this.secondaryPool.findClosest(key, from, to);
    }

    /**
     * Every view of the key in the range, the one findView picks first.
     */
    public List<InstreamADView> findViews(String key, int from, int to) {
        List<InstreamADView> result = new ArrayList<InstreamADView>();
        InstreamADView closest = findView(key, from, to);
        if (closest != null) {
            result.add(closest);
        }
        for (ViewPool pool : new ViewPool[] {primaryPool, secondaryPool}) {
            for (InstreamADView v : pool.views) {
                // The closest view is compared by identity so it is not listed twice.
                if (v != closest && v.isVisible(key, from, to)) {
                    result.add(v);
                }
            }
        }
        return result;
    }

    /**
     * Destroys the views of the key; the helper's ads get new ones when they are shown again.
     */
    public void clearViews(String key) {
        this.primaryPool.removeByKey(key);
        this.secondaryPool.removeByKey(key);
    }

    public void stopView(String key) {
        this.primaryPool.stopByKey(key);
        this.secondaryPool.stopByKey(key);
    }

    public void stopOutside(String key, int from, int to) {
        this.primaryPool.stopOutside(key, from, to);
        this.secondaryPool.stopOutside(key, from, to);
    }

    public boolean isCurrent(StreamHelper helper) {
        return helper.getKey().equals(this.currentKey);
    }

    public void activate(StreamHelper helper) {
        String key = helper.getKey();
        // Keys are compared by reference, so any different String object, even with equal text,
        // resets every pooled view with an ADID other than -1.
        if (this.currentKey != key) {
            this.recycleExcept(null);
        }
        this.currentKey = key;
        helper.checkIdle();
    }

    public void unregister(StreamHelper helper) {
    	try {
    		// A null helper throws here, and the exception is logged and swallowed like any other
    		// failure in this block.
    		String key = helper.getKey();
    		this.stopView(key);
    		
    		this.primaryPool.removeByKey(key);
    		this.secondaryPool.removeByKey(key);
    		
    		this.helperRefs.remove(key);
    	} catch (Exception ex) {
    		Logger.error(ex);
    	}
    }

    public void clearAll() {
        // The current key's views are stopped before both pools are destroyed.
        if (this.currentKey != null) {
            this.stopView(this.currentKey);
            this.currentKey = null;
        }

        this.primaryPool.clear();
        this.secondaryPool.clear();

        for (Map.Entry<String,WeakReference<StreamHelper>> e : this.helperRefs.entrySet()) {
            if (e.getValue().get() != null) {
                e.getValue().get().reset();
            }
        }

        this.helperRefs.clear();
    }
}
