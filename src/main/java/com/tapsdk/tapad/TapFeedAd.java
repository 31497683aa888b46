package com.tapsdk.tapad;

/**
 * A feed ad shown in the app's list.
 */
public interface TapFeedAd {

    /**
     * Implemented by the app to follow the ad's video.
     */
    interface VideoAdListener {
        /**
         * An app must implement all five methods, since none has a default body.
         */
        void onVideoStart(TapFeedAd ad);

        void onVideoPause(TapFeedAd ad);

        void onVideoPrepared(TapFeedAd ad);

        void onVideoVolumeOpen(TapFeedAd ad);

        void onVideoVolumeClose(TapFeedAd ad);
    }
}
