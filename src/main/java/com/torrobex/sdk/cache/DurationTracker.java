/*
 * Measures how long a run of nested start/stop calls stays active. The first start reports onStart
 * and records the time, and when the count falls back to zero a task posted 2000 ms later reports
 * the elapsed milliseconds, so a start inside that gap continues the same run.
 */
package com.torrobex.sdk.cache;

import android.os.Handler;

public class DurationTracker {
	private Handler handler = null;
	private int count = 0;
	private long startTime = 0;
	private Listener listener = null;
	public DurationTracker(Listener l) {
		handler = new Handler();
		listener = l;
	}
	
	public void start() {
		// During the 2000 ms gap startTime is still set, so a new start neither repeats onStart
		// nor cancels stopTask; that task then finds count above zero and does nothing.
		if (count++ == 0 && startTime == 0) {
			if (listener != null) {
				listener.onStart();
			}
			handler.removeCallbacks(stopTask);
			startTime = System.currentTimeMillis();
		}
	}
	
	public void stop() {
		if (--count == 0) {
			handler.removeCallbacks(stopTask);
			handler.postDelayed(stopTask, 2000);
		}
	}
	
	private Runnable stopTask = new Runnable() {

		@Override
		public void run() {
			if (count == 0) {
				if (listener != null) {
					// The delay is part of the duration: start at 0 and stop at 5000 ms runs this
					// at 7000 and reports 7000.
					listener.onStop((int) (System.currentTimeMillis() - startTime));
				}
				startTime = 0;
			}
		}
	};
	
	public interface Listener {
		public void onStart();
		public void onStop(int duration);
	}
}
