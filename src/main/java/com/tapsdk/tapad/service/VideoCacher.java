package com.tapsdk.tapad.service;

import a.a.x;
import a.a.y;
import a.a.z;

import com.tapsdk.tapad.internal.cache.FileCache;
import com.tapsdk.tapad.internal.utils.CachePathUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UrlUtils;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.MaterialInfo;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VideoCacher {
    /**
     * Emits the ad with cachedVideoUri set to a local path, or to "" when the ad has no video, the
     * file name has no "mp4", the download fails or the save fails.
     */
    public x<AdInfo> cacheVideo(final AdInfo adInfo) {
        return x.a(new z<String>() {
            @Override
            public void a(final y<String> emitter) throws Exception {
                TapADLogger.d("Begin to cache video");
                MaterialInfo materialInfo = adInfo.materialInfo;
                Response response = null;
                // Only material type 2 with at least one video entry is cached, and only the first
                // entry is used.
                if (materialInfo.materialType == 2 && materialInfo.videoInfoList.size() > 0) {
                    String videoUrl = adInfo.materialInfo.videoInfoList.get(0).videoUrl;
                    String md5FileName = UrlUtils.getFileName(videoUrl);
                    TapADLogger.d("cache file name:" + md5FileName);
                    // Not caching is not an error for the stream: it emits "" and completes.
                    if (!md5FileName.contains("mp4")) {
                        TapADLogger.e("Cache fail This File doesn't support cache");
                        emitter.a("");
                        emitter.q_();
                        return;
                    }
                    // 先从缓存中查找
                    String localVideoUri = FileCache.getCachedFile(CachePathUtils.getCacheDir(md5FileName), md5FileName);
                    // A non-empty result means a cached copy exists, so the network is skipped.
                    if (localVideoUri.length() > 0) {
                        emitter.a(localVideoUri);
                        emitter.q_();
                        return;
                    }
                    OkHttpClient client = new OkHttpClient.Builder()
                            .build();
                    //构建请求
                    Request request = new Request.Builder()
                            .url(videoUrl)
                            .build();
                    // Runs synchronously on whatever thread subscribes to this stream.
                    try {
                        response = client.newCall(request).execute();
                    } catch (IOException exception) {
                        TapADLogger.e("Cache fail " + exception.toString());
                        emitter.a("");
                        emitter.q_();
                        return;
                    }
                    if (!response.isSuccessful() || response.body() == null) {
                        TapADLogger.e("ailed to download file:");
                        response.close();
                        emitter.a("");
                        emitter.q_();
                        return;
                    }
                    try {
                        // The whole body is read into memory before saving.
                        String cachedPath = FileCache.saveFile(response.body().bytes(), CachePathUtils.getCacheDir(md5FileName), md5FileName);
                        emitter.a(cachedPath);
                    } catch (IOException exception) {
                        TapADLogger.e("Cache fail " + exception.toString());
                        emitter.a("");
                    }
                } else {
                    emitter.a("");
                }
                emitter.q_();
            }
        }).o(new a.a.f.h<String, AdInfo>() {
            @Override
            public AdInfo a(String localVideoUri) throws Exception {
                adInfo.cachedVideoUri = localVideoUri;
                return adInfo;
            }
        });
    }
}
