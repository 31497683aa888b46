/*
 * Wraps one AdInfo as a TapFeedAd and hands out its ad data and image list straight from the
 * wrapped object.
 */
package com.tapsdk.tapad.internal.feed;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;

public class TapFeedAdImpl implements TapFeedAd {
    private final AdInfo adInfo;

    public TapFeedAdImpl(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Returns the material's own list, not a copy, so changes made through it show in the AdInfo.
     */
    public List<ImageInfo> getImageInfoList() {
        return adInfo.materialInfo.imageInfoList;
    }
}
