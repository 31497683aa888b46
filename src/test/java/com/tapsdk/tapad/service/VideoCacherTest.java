/*
 * Robolectric tests that run VideoCacher.cacheVideo against a local MockWebServer and check the
 * cachedVideoUri it emits. The helpers videoAd and cache build an ad and block for its single
 * result. The tests cover a first download and a cached repeat, and cases that must yield an empty
 * URI.
 */
package com.tapsdk.tapad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoCacherTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        // Set before each test so the cache directory used in the assertions comes from the
        // Robolectric application.
        ContextHolder.appContext = RuntimeEnvironment.getApplication();
    }

    private AdInfo videoAd(String path) {
        AdInfo adInfo = new AdInfo();
        // Type 2 is the case that gets cached; the second test sets 1 to check that other types
        // are not fetched.
        adInfo.materialInfo.materialType = 2;
        adInfo.materialInfo.videoInfoList.add(new VideoInfo());
        adInfo.materialInfo.videoInfoList.get(0).videoUrl = server.url(path).toString();
        return adInfo;
    }

    private String cache(AdInfo adInfo) {
        // blockingSingle needs exactly one emission, so even a failed cache must emit a result,
        // here with an empty URI.
        return new VideoCacher().cacheVideo(adInfo).blockingSingle().cachedVideoUri;
    }

    @Test
    public void cachesTheVideoOnceAndThenServesItFromTheCache() throws Exception {
        server.enqueue(new MockResponse().setBody("video bytes"));
        String path = cache(videoAd("/ad.mp4"));
        assertTrue(path.startsWith(ContextHolder.appContext.getCacheDir().getPath()));
        assertEquals("video bytes", new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

        assertEquals(path, cache(videoAd("/ad.mp4")));
        // One request in total shows the second call was served from the cache.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void leavesTheUriEmptyWhenItCannotCache() throws Exception {
        assertEquals("", cache(videoAd("/ad.webm")));

        AdInfo imageAd = videoAd("/image.mp4");
        imageAd.materialInfo.materialType = 1;
        assertEquals("", cache(imageAd));
        // Zero requests shows the .webm URL and type 1 are both rejected before any network call.
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("", cache(videoAd("/missing.mp4")));

        AdInfo unreachableAd = videoAd("/unreachable.mp4");
        // The URL was built first, so stopping the server makes the connection itself fail, unlike
        // the 404 case.
        server.shutdown();
        assertEquals("", cache(unreachableAd));
    }
}
