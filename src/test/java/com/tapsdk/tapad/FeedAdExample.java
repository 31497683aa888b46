/*
 * Walks one feed video ad through its life the way an app would, printing the state after each
 * step. The view binds, shows, toggles sound, hides, plays, stops and releases. Then the video is
 * cached twice, and then two user actions are reported. One MockWebServer on one port serves the
 * report endpoint, the cover PNG and a 4096-byte body for any other file, and it is registered as
 * the "TapAdSDK" service. Nothing is asserted: the printed lines are the result.
 */
package com.tapsdk.tapad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.feed.TapFeedAdImpl;
import com.tapsdk.tapad.internal.feed.volume.VolumeController;
import com.tapsdk.tapad.internal.network.HttpService;
import com.tapsdk.tapad.internal.player.FeedVideoView;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;
import com.tapsdk.tapad.service.UserActionReporter;
import com.tapsdk.tapad.service.VideoCacher;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does an app's part for the three jobs under Robolectric, the device's stand-in, against a
 * MockWebServer standing in for the ad server and its file host; run it with
 * {@code mvn -B test -Dtest=FeedAdExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdExample {
    /**
     * Set by the ShadowMediaPlayer create listener, so step can read the view's own player.
     */
    private MediaPlayer player;
    private FeedVideoView view;

    @Test
    public void run() throws Exception {
        // A real PNG, so the cover decodes into a drawable; the video body only has to be written
        // to disk.
        byte[] cover = Files.readAllBytes(Paths.get("src/main/res/drawable/tapad_ic_audio_open.png"));
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("ad server: " + request.getMethod() + " " + request.getPath());
                // The path is compared exactly, so a request with a query string would fall
                // through to the file branch.
                if (request.getPath().equals("/user_activities/report")) {
                    System.out.println("ad server received: " + request.getBody().readUtf8());
                    return new MockResponse().setBody("{\"code\":0,\"data\":{}}");
                }
                // .png paths get the cover and anything else gets 4096 zero bytes, which is what
                // the cached video file ends up holding.
                return new MockResponse().setBody(new Buffer().write(request.getPath().endsWith(".png") ? cover : new byte[4096]));
            }
        });
        server.start();

        // setup() takes the activity through create to resume, so setContentView below lays out
        // into a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CachePathUtils, DeviceIdManager and the other services read this context, so it must be
        // set before caching or reporting.
        ContextHolder.appContext = activity.getApplicationContext();
        // HttpService appends paths directly to this base URL, so paths such as
        // /user_activities/report start with a slash.
        HttpServiceManager.getInstance().registerService("TapAdSDK",
                new HttpService("http://" + server.getHostName() + ":" + server.getPort()));

        AdInfo adInfo = new AdInfo();
        adInfo.materialInfo.materialType = 2;
        adInfo.materialInfo.videoInfoList.add(new VideoInfo());
        // server.url gives absolute URLs on the mock server, so the player source, the cover load
        // and the cache download all hit this host.
        adInfo.materialInfo.videoInfoList.get(0).videoUrl = server.url("/ad.mp4").toString();
        adInfo.materialInfo.imageInfoList.add(new ImageInfo());
        adInfo.materialInfo.imageInfoList.get(0).imageUrl = server.url("/cover.png").toString();

        // The device's part: a player that knows the video, and a surface for the TextureView.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // The shadow player only plays media registered here; MediaInfo sets a 10000 ms duration
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(adInfo.materialInfo.videoInfoList.get(0).videoUrl)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        view = new FeedVideoView(activity);
        activity.setContentView(view);
        // A fresh VolumeController starts muted, so the early steps print volume 0.
        view.setVolumeController(new VolumeController());
        view.setVideoAdListener(new TapFeedAd.VideoAdListener() {
            public void onVideoStart(TapFeedAd ad) {
                System.out.println("listener: onVideoStart");
            }

            public void onVideoPause(TapFeedAd ad) {
                System.out.println("listener: onVideoPause");
            }

            public void onVideoPrepared(TapFeedAd ad) {
                System.out.println("listener: onVideoPrepared");
            }

            public void onVideoVolumeOpen(TapFeedAd ad) {
                System.out.println("listener: onVideoVolumeOpen");
            }

            public void onVideoVolumeClose(TapFeedAd ad) {
                System.out.println("listener: onVideoVolumeClose");
            }
        });
        // Nothing draws under Robolectric, so the view's own listener is called by hand to give it
        // a 640x360 surface.
        TextureView textureView = view.findViewById(R.id.feedAdVideoView);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);

        // The surface is already there, so binding can prepare the player; step then waits for the
        // cover.
        view.bindAd(new TapFeedAdImpl(adInfo));
        step("bindAd");
        // Two onShown calls: FeedVideoViewTest checks that only the second one starts playback.
        view.onShown();
        step("first onShown");
        view.onShown();
        step("second onShown");
        // The click opens sound in the shared controller and raises the player's volume.
        view.findViewById(R.id.feedVolumeImageView).performClick();
        step("volume icon clicked");
        view.onHidden();
        step("onHidden");
        view.play();
        step("play");
        view.stop();
        step("stop");
        view.releasePlayer();
        System.out.println("releasePlayer: player released");

        // The concatenation relies on left-to-right evaluation: blockingSingle runs the download
        // and fills adInfo.cachedVideoUri before Files.size reads that path.
        VideoCacher cacher = new VideoCacher();
        System.out.println("cached video: " + cacher.cacheVideo(adInfo).blockingSingle().cachedVideoUri
                + " (" + Files.size(Paths.get(adInfo.cachedVideoUri)) + " bytes)");
        // Comparing the request count before and after shows whether the second call fetches the
        // file again or reuses the one on disk.
        int requests = server.getRequestCount();
        System.out.println("cached again: " + cacher.cacheVideo(adInfo).blockingSingle().cachedVideoUri
                + " with " + (server.getRequestCount() - requests) + " new requests");

        UserAction login = new UserAction();
        login.actionType = 1;
        // actionTime is in seconds, hence the division by 1000.
        login.actionTime = System.currentTimeMillis() / 1000;
        UserAction purchase = new UserAction();
        purchase.actionType = 3;
        purchase.actionTime = login.actionTime;
        purchase.amount = 600;
        purchase.winStatus = 1;
        TapAdConfig config = new TapAdConfig();
        config.mMediaId = 1001;
        config.gameChannel = "example";
        // The null sits between the two real actions; UserActionReporterTest shows that a null
        // entry is left out of the sent list.
        System.out.println("report result: " + new UserActionReporter()
                .reportUserActions(new UserAction[]{login, null, purchase}, config).blockingSingle());
        // Shut down only after the last blocking call, since every step above needs the server.
        server.shutdown();
    }

    /**
     * Waits up to 30 × 100 ms for the cover, idling the main looper each round so posted UI work
     * runs, then prints the player, icon, volume and cover state.
     */
    private void step(String name) throws InterruptedException {
        ImageView cover = view.findViewById(R.id.coverImageView);
        for (int i = 0; i < 30 && cover.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageView icon = view.findViewById(R.id.feedVolumeImageView);
        // getCreatedFromResId tells which drawable resource the icon shows, and getLeftVolume is
        // the volume last set on the player.
        System.out.println(name + ": playing=" + player.isPlaying()
                + ", volume icon " + (icon.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.tapad_ic_audio_open ? " (open)" : " (mute)")
                + ", volume=" + shadowOf(player).getLeftVolume()
                + ", cover " + (cover.getDrawable() != null ? "loaded" : "not loaded"));
    }
}
