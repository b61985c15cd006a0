package com.torrobex.sdk.util;

import android.support.v4.util.LruCache;

/**
 * An LruCache that holds up to 10 entries.
 */
public class LruCache2<K, V> extends LruCache<K, V> {
    public LruCache2() {
        super(10);
    }
}
