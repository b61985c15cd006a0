/*
 * Base ad holding a load timeout that is 0 until set, and a main-looper test; a thread without a
 * looper tests false.
 */
package com.torrobex.sdk;

import android.os.Looper;

public abstract class Ad implements IAd {
	
	protected long timeout = 0;
	
	protected boolean isMainThread() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return true;
		} else {
			return false;
		}
	}
}
