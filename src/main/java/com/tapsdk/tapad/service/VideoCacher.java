/*
 * Downloads an ad's video into a local file cache and records the local path on the ad. cacheVideo
 * returns an Observable that, on subscription, checks the cache, falls back to a blocking OkHttp
 * download, saves the bytes and emits the path. Unsupported material, network errors, failed
 * responses and save errors emit an empty string instead of an error. The mapping step writes that
 * string to adInfo.cachedVideoUri and passes the same AdInfo on, so an empty URI means no local
 * copy.
 */
package com.tapsdk.tapad.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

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
    public Observable<AdInfo> cacheVideo(final AdInfo adInfo) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                TapADLogger.d("Begin to cache video");
                MaterialInfo materialInfo = adInfo.materialInfo;
                Response response = null;
                // Only material type 2 with at least one video is cached; anything else emits an
                // empty string and completes at the end.
                if (materialInfo.materialType == 2 && materialInfo.videoInfoList.size() > 0) {
                    String videoUrl = adInfo.materialInfo.videoInfoList.get(0).videoUrl;
                    String md5FileName = UrlUtils.getFileName(videoUrl);
                    TapADLogger.d("cache file name:" + md5FileName);
                    // A substring test on the derived file name: a name such as clip.mp4 passes,
                    // and any name without "mp4" is not cached.
                    if (!md5FileName.contains("mp4")) {
                        TapADLogger.e("Cache fail This File doesn't support cache");
                        emitter.onNext("");
                        emitter.onComplete();
                        return;
                    }
                    // 先从缓存中查找
                    String localVideoUri = FileCache.getCachedFile(CachePathUtils.getCacheDir(md5FileName), md5FileName);
                    // A non-empty path from the cache is emitted without any network request.
                    if (localVideoUri.length() > 0) {
                        emitter.onNext(localVideoUri);
                        emitter.onComplete();
                        return;
                    }
                    // A new client is built per call, and execute blocks the thread that
                    // subscribes until the response arrives.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .build();
                    //构建请求
                    Request request = new Request.Builder()
                            .url(videoUrl)
                            .build();
                    try {
                        response = client.newCall(request).execute();
                    } catch (IOException exception) {
                        TapADLogger.e("Cache fail " + exception.toString());
                        emitter.onNext("");
                        emitter.onComplete();
                        return;
                    }
                    // A non-2xx status or missing body closes the response and emits an empty
                    // string.
                    if (!response.isSuccessful() || response.body() == null) {
                        TapADLogger.e("ailed to download file:");
                        response.close();
                        emitter.onNext("");
                        emitter.onComplete();
                        return;
                    }
                    try {
                        // The whole body is read into memory by bytes() before being written, and
                        // the saved path is emitted.
                        String cachedPath = FileCache.saveFile(response.body().bytes(), CachePathUtils.getCacheDir(md5FileName), md5FileName);
                        emitter.onNext(cachedPath);
                    } catch (IOException exception) {
                        TapADLogger.e("Cache fail " + exception.toString());
                        emitter.onNext("");
                    }
                } else {
                    emitter.onNext("");
                }
                // Completes the stream for the cases that fall through, after their single onNext.
                emitter.onComplete();
            }
        }).map(new Function<String, AdInfo>() {
            @Override
            public AdInfo apply(String localVideoUri) throws Exception {
                // Mutates and returns the same AdInfo instance, so the caller's object carries the
                // cached path.
                adInfo.cachedVideoUri = localVideoUri;
                return adInfo;
            }
        });
    }
}
