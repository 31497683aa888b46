/*
 * An ad's material: its type plus its video and image lists, both starting empty.
 */
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

public class MaterialInfo {
    /**
     * 2 for a video ad.
     */
    public int materialType;
    public List<VideoInfo> videoInfoList = new ArrayList<>();
    public List<ImageInfo> imageInfoList = new ArrayList<>();
}
