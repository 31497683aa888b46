package com.tapsdk.tapad.model.entities;

public class AdInfo {
    /**
     * Created up front, so callers can add videos and images without a null check.
     */
    public MaterialInfo materialInfo = new MaterialInfo();
    /**
     * The local path of the cached video, "" when it is not cached.
     */
    public String cachedVideoUri = "";
}
