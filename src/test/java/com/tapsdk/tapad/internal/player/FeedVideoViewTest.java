/*
 * Checks FeedVideoView under Robolectric with a shadow MediaPlayer, a surface callback fired by
 * hand and a MockWebServer that serves the cover. Each test builds a fresh activity and view, a
 * muted VolumeController and a listener that records method names in calls, so assertions can
 * check which callbacks came and in what order. The tests cover playing only on the second
 * onShown, pausing and hiding the icon on onHidden, the volume toggle, blocking play, a bind made
 * before the surface exists, and rebinding to another ad.
 */
package com.tapsdk.tapad.internal.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.feed.TapFeedAdImpl;
import com.tapsdk.tapad.internal.feed.volume.VolumeController;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FeedVideoViewTest {
    /**
     * This URL is never fetched; the shadow player resolves it from the MediaInfo registered in
     * setUp.
     */
    private static final String VIDEO_URL = "http://localhost/ad.mp4";

    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, on a fresh port
     * each time.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final VolumeController volumeController = new VolumeController();
    private final List<String> calls = new ArrayList<>();
    private MediaPlayer player;
    private FeedVideoView view;
    private ImageView volumeIcon;
    private TapFeedAdImpl ad;

    @Before
    public void setUp() throws Exception {
        // One queued response with a real PNG, so the cover fetch gets an image it can decode.
        server.enqueue(new MockResponse().setBody(new Buffer().write(
                Files.readAllBytes(Paths.get("src/main/res/drawable/tapad_ic_audio_open.png")))));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // 1000 ms duration and no preparation delay, so preparation finishes once the main looper
        // idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(VIDEO_URL)), new MediaInfo(1000, 0));
        view = new FeedVideoView(activity);
        activity.setContentView(view);
        view.setVolumeController(volumeController);
        // A dynamic proxy handles every listener method alike: each call only appends the method's
        // name to calls.
        view.setVideoAdListener((TapFeedAd.VideoAdListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TapFeedAd.VideoAdListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        volumeIcon = view.findViewById(R.id.feedVolumeImageView);
        AdInfo adInfo = new AdInfo();
        adInfo.materialInfo.videoInfoList.add(new VideoInfo());
        adInfo.materialInfo.videoInfoList.get(0).videoUrl = VIDEO_URL;
        adInfo.materialInfo.imageInfoList.add(new ImageInfo());
        adInfo.materialInfo.imageInfoList.get(0).imageUrl = server.url("/cover.png").toString();
        ad = new TapFeedAdImpl(adInfo);
    }

    /**
     * Nothing draws under Robolectric, so the TextureView's listener is fired by hand with a
     * 320x180 surface.
     */
    private void surfaceAvailable() {
        TextureView textureView = view.findViewById(R.id.feedAdVideoView);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    /**
     * Surface first, then bind and idle so the player prepares, then two onShown calls so playback
     * starts.
     */
    private void bindAndShow() {
        surfaceAvailable();
        view.bindAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        view.onShown();
        view.onShown();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondOnShownPlaysTheBoundAdsVideo() throws Exception {
        surfaceAvailable();
        view.bindAd(ad);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("onVideoPrepared"));

        // The first onShown, even after idling, must not start playback.
        view.onShown();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());

        // The second onShown plays at once, without idling, shows the icon and keeps volume 0
        // because the controller starts muted.
        view.onShown();
        assertTrue(player.isPlaying());
        assertTrue(calls.contains("onVideoStart"));
        assertEquals(View.VISIBLE, volumeIcon.getVisibility());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        // The cover arrives asynchronously: poll up to 50 × 100 ms, idling the looper so the
        // loaded image can reach the view.
        ImageView cover = view.findViewById(R.id.coverImageView);
        for (int i = 0; i < 50 && cover.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(cover.getDrawable());
        // takeRequest returns the first request the server received, which here is the cover
        // fetch.
        assertEquals("/cover.png", server.takeRequest().getPath());
    }

    @Test
    public void onHiddenPausesAndHidesTheIcon() {
        bindAndShow();
        // Pausing, the onVideoPause callback and GONE for the icon must all follow from onHidden
        // alone.
        view.onHidden();
        assertFalse(player.isPlaying());
        assertTrue(calls.contains("onVideoPause"));
        assertEquals(View.GONE, volumeIcon.getVisibility());
    }

    @Test
    public void iconClickFlipsTheSharedVolume() {
        bindAndShow();
        // One click opens the sound: state 1, player volume 0.09, the open icon and
        // onVideoVolumeOpen as the latest callback. A second click reverses all four.
        volumeIcon.performClick();
        assertEquals(1, volumeController.getVolumeState());
        assertEquals(0.09f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.tapad_ic_audio_open, shadowOf(volumeIcon.getDrawable()).getCreatedFromResId());
        assertEquals("onVideoVolumeOpen", calls.get(calls.size() - 1));

        volumeIcon.performClick();
        assertEquals(0, volumeController.getVolumeState());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.tapad_ic_audio_mute, shadowOf(volumeIcon.getDrawable()).getCreatedFromResId());
        assertEquals("onVideoVolumeClose", calls.get(calls.size() - 1));
    }

    @Test
    public void forbiddenPlayBlocksPlay() {
        // Set before binding, so the block must hold through bind, both onShown calls and an
        // explicit play.
        view.setFobiddenPlay(true);
        bindAndShow();
        view.play();
        assertFalse(player.isPlaying());
        assertFalse(calls.contains("onVideoStart"));
    }

    @Test
    public void bindingBeforeTheSurfaceRetriesUntilItComes() {
        // With no surface yet, the player has not prepared after 100 ms of looper time.
        view.bindAd(ad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(calls.contains("onVideoPrepared"));

        // Once the surface arrives, another 100 ms of looper time is enough for a player to be
        // created and prepared.
        surfaceAvailable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(player);
        assertTrue(calls.contains("onVideoPrepared"));
    }

    @Test
    public void bindingAnotherAdAfterPreparationPlaysItsVideo() {
        // The new ad has a second registered URL and reuses the first ad's images; after idling,
        // the most recently created player must hold the new source and be playing.
        bindAndShow();
        Uri otherUrl = Uri.parse("http://localhost/other.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.getContext(), otherUrl), new MediaInfo(1000, 0));
        AdInfo adInfo = new AdInfo();
        adInfo.materialInfo.videoInfoList.add(new VideoInfo());
        adInfo.materialInfo.videoInfoList.get(0).videoUrl = otherUrl.toString();
        adInfo.materialInfo.imageInfoList.addAll(ad.getImageInfoList());
        view.bindAd(new TapFeedAdImpl(adInfo));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(view.getContext(), otherUrl), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }
}
