/*
 * Calls a listener once interval milliseconds of wall-clock time have passed since the first
 * progress callback; the progress value itself is ignored.
 */
package com.torrobex.sdk.ui.view.widget;

import com.torrobex.sdk.expandable.card.ProgressListener;

public class IntervalTimer implements ProgressListener {

    private long startTime = 0;
    private long interval = 0;
    private OnElapsedListener listener = null;

    public IntervalTimer(long interval, OnElapsedListener listener) {

        this.interval = interval;
        this.listener = listener;
    }

    @Override
    public void onProgress(int progress) {

        long time = System.currentTimeMillis();
        boolean check = false;

        // The first call only records the start time.
        if (this.startTime == 0) {
            this.startTime = time;
            return;
        } else {
            check = (time - this.startTime >= this.interval);
        }

        // After the interval, every later call fires onElapsed again until onComplete resets the
        // start.
        if (check) {
            if (this.listener != null) {
                this.listener.onElapsed();
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete() {

        // Zero means not started, so the next onProgress begins a new interval.
        this.startTime = 0;
    }

    @Override
    public void onStop() {

    }

    public interface OnElapsedListener {

        void onElapsed();
    }
}
