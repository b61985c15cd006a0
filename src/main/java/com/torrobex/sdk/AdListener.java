package com.torrobex.sdk;

/**
 * Listener for Ad events: Implement interface to handle callbacks from the Ad. Each callback will
 * return the Ad instance for easy tracking.
 */
public interface AdListener
{

    /**
     * Called when an error occurred during loading or displaying an ad.
     */
    void onError(Ad Ad, AdError error);

    /**
     * Called when Ad is ready to be viewed.
     */
    void onAdLoaded(Ad Ad);

    /**
     * Called when user clicks the ad.
     */
    void onAdClicked(Ad Ad);

    /**
     * Called when user see the ad.
     */
    void onAdImpression(Ad Ad);

    /**
     * Called when user mute the ad
     */
    void onAdMute(Ad Ad);

    /**
     * Called when user unmute the ad
     */
    void onAdUnmute(Ad Ad);

    /**
     * Called when user play a video ad
     */
    void onVideoStart(Ad Ad);

    /**
     * Called when a video ad finished playing
     */
    void onVideoEnd(Ad Ad);

    /**
     * Called when playing a video ad, notifies application about the progress of the video
     * @param curr the time has already elapsed (in milliseconds) since the video start playing.
     * @param duration the total time (in milliseconds) of the video.
     */
    void onVideoProgress(Ad Ad, int curr, int duration);
}
