package com.torrobex.sdk.expandable.card;

/**
 * Observer of a running timeline: start, each progress tick, stop and completion.
 */
public interface ProgressListener {
    void onStart();

    void onProgress(int progress);

    void onStop();

    void onComplete();
}
