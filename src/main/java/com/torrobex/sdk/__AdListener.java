package com.torrobex.sdk;

/**
 * Internal listener for Ad events, without the ad argument.
 */
public interface __AdListener
{

    /**
     * Called when an error occurred during loading or displaying an ad.
     */
    void onError(AdError error);

    /**
     * Called when Ad is ready to be viewed.
     */
    void onAdLoaded();

    /**
     * Called when user clicks the ad.
     */
    void onAdClicked();

    /**
     * Called when user see the ad.
     */
    void onAdImpression();

    /**
     * Called when user mute the ad
     */
    void onAdMute();

    /**
     * Called when user unmute the ad
     */
    void onAdUnmute();

    /**
     * Called when user play a video ad
     */
    void onVideoStart();

    /**
     * Called when a video ad finished playing
     */
    void onVideoEnd();

    /**
     * Called when playing a video ad, notify application about the progress of the video
     * @param curr the time has already elapsed (in milliseconds) since the video start playing.
     * @param duration the total time (in milliseconds) of the video.
     */
    void onVideoProgress(int curr, int duration);
}
