package com.tapsdk.tapad.internal.feed.volume;

/**
 * The mute/open state shared by the feed video views; muted until opened.
 */
public class VolumeController {
    /**
     * Volatile, so a change made on one thread is seen by views that read it on another.
     */
    private volatile boolean volumeOpen = false;

    /**
     * 1 when the sound is open, 0 when muted.
     */
    public int getVolumeState() {
        return volumeOpen ? 1 : 0;
    }

    public void setVolumeOpen(boolean volumeOpen) {
        this.volumeOpen = volumeOpen;
    }
}
