/*
 * Plays a feed ad's first video in a looping MediaPlayer drawn on a TextureView, with a cover
 * image, a fading black overlay and a volume toggle. Construction inflates the layout, creates the
 * player and attaches a surface listener. bindAd then loads the cover and either prepares the
 * media at once or, while the surface is still pending, posts delayed messages to a main-thread
 * handler that retry until the surface is ready. The preparation state gates each step: media is
 * prepared once per bound video, and playback only starts or pauses after MEDIA_PREPARED.
 * Visibility calls drive start and pause, while the shared volumeState, mostly reloaded from the
 * VolumeController, decides whether audio is lowered or muted.
 */
package com.tapsdk.tapad.internal.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.internal.feed.TapFeedAdImpl;
import com.tapsdk.tapad.internal.feed.volume.VolumeController;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

public class FeedVideoView extends FrameLayout {
    /**
     * Message code the handler treats as a request to prepare media; bindAd posts it and play
     * removes any still pending.
     */
    public static final int MSG_START_PLAYBACK = 1;
    /**
     * With the count of 3 that bindAd puts in the message, the handler checks the surface at most
     * three times, about 80, 160 and 240 ms after binding.
     */
    public static final int MESSAGE_DELAY_MS = 80;
    /**
     * Moves IDLE → SURFACE_PREPARING → SURFACE_PREPARED → MEDIA_PREPARING → MEDIA_PREPARED; media
     * can only be prepared once the surface is attached. Binding a new ad goes back through RESET.
     */
    private volatile PreparationState preparationState = PreparationState.IDLE;
    /**
     * Only startPlayback, pausePlayback and bindAd change it: start is allowed from DEFAULT or
     * PAUSE, pause only from PLAYING.
     */
    private volatile PlaybackState playbackState = PlaybackState.DEFAULT;

    private TextureView textureView;

    private MediaPlayer mediaPlayer = null;

    private ImageView coverImageView;

    private FrameLayout blackFrameLayout;

    private ImageView volumeImageView;

    private VolumeController volumeController;

    private TapFeedAdImpl ad = null;

    /**
     * Set by onShown and play, cleared by onHidden and stop; onPrepared starts playback only while
     * it is true, so media that finishes preparing off-screen waits for play.
     */
    private volatile boolean visible = false;

    /**
     * 1 means sound open, with the player at volume 0.09, and 0 means muted; the icon click
     * toggles it locally, while most other paths reload it from the VolumeController.
     */
    private volatile int volumeState = 0;

    /**
     * onShown only sets this on its first call and plays from the second call on; stop clears it,
     * so the cycle starts over.
     */
    private volatile boolean preChecked = false;
    /**
     * Only stored and read back through its accessors; nothing in this class acts on it.
     */
    private boolean inUserController = false;

    /**
     * Wraps the TextureView's SurfaceTexture; the previous one is released whenever a new texture
     * arrives, and releasePlayer releases it along with the player.
     */
    private Surface surface;

    /**
     * Read by play to decide whether to show the volume icon; setVolumeVisible also applies it at
     * once while playing.
     */
    private volatile boolean volumeVisible = true;

    /**
     * While true, onShown and play return at once, so nothing starts; pausing and stopping still
     * work.
     */
    private volatile boolean forbiddenPlay = false;

    public FeedVideoView(Context context) {
        this(context, null);
    }

    public FeedVideoView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View sourceView = LayoutInflater.from(context).inflate(R.layout.tapad_view_feed_video, this);
        sourceView.setId(R.id.tapad_feedAdVideoContainerView);

        // A failure while binding views is swallowed so construction still succeeds; any field not
        // yet assigned then stays null.
        try {
            initViews(sourceView);
        } catch (Throwable t) {
        }
    }

    private void initViews(View rootView) {
        textureView = rootView.findViewById(R.id.feedAdVideoView);
        coverImageView = rootView.findViewById(R.id.coverImageView);
        blackFrameLayout = rootView.findViewById(R.id.videoBlackFrameLayout);
        // The overlay starts fully transparent; startPlayback and pausePlayback animate it from
        // there.
        blackFrameLayout.setAlpha(0f);
        volumeImageView = rootView.findViewById(R.id.feedVolumeImageView);
        volumeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between muted and open: from 0 it becomes 1, the listener gets
                // onVideoVolumeOpen, the controller stores open, and the player volume goes to
                // 0.09.
                if (volumeState == 0) {
                    volumeState = 1;
                } else {
                    volumeState = 0;
                }
                if (videoAdListener != null && ad != null) {
                    if (volumeState == 1) {
                        videoAdListener.onVideoVolumeOpen(ad);
                    } else {
                        videoAdListener.onVideoVolumeClose(ad);
                    }
                }
                volumeController.setVolumeOpen(volumeState == 1);
                applyVolume();
                updateVolumeIcon();
            }
        });
        // Runs last, so the TextureView has already been found when the listener is attached and
        // the player created.
        setupSurface();
    }

    /**
     * Only acts when sound is open; in the muted state it leaves the player's volume untouched.
     */
    private void lowerVolume() {
        if (mediaPlayer != null && volumeState == 1) {
            mediaPlayer.setVolume(0.09f, 0.09f);
        }
    }

    private void muteVolume() {
        // 静音
        if (mediaPlayer != null && volumeState == 0) {
            mediaPlayer.setVolume(0f, 0f);
        }
    }

    /**
     * Sets the player's volume to match volumeState; neither branch does anything without a
     * player.
     */
    private void applyVolume() {
        if (volumeState == 1) {
            lowerVolume();
        } else {
            muteVolume();
        }
    }

    private void updateVolumeIcon() {
        int drawableId = R.drawable.tapad_ic_audio_mute;
        if (volumeState == 1) {
            drawableId = R.drawable.tapad_ic_audio_open;
        }
        volumeImageView.setImageResource(drawableId);
    }

    private void setupSurface() {
        // Prevents a second player from being created while a surface is already awaited.
        if (preparationState.equals(PreparationState.SURFACE_PREPARING)) {
            return;
        }
        // The player exists before any surface does; onSurfaceTextureAvailable attaches the
        // surface later and moves the state on.
        mediaPlayer = new MediaPlayer();
        preparationState = PreparationState.SURFACE_PREPARING;
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                if (FeedVideoView.this.surface != null) {
                    FeedVideoView.this.surface.release();
                }
                FeedVideoView.this.surface = new Surface(surface);
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(FeedVideoView.this.surface);
                    // Only when a player exists does the state advance, and only from
                    // SURFACE_PREPARING, so media already prepared or preparing is kept.
                    if (preparationState.equals(PreparationState.SURFACE_PREPARING)) {
                        preparationState = PreparationState.SURFACE_PREPARED;
                    }

                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    private void startPlayback() {
        // Starts only when media is prepared, playback is DEFAULT or PAUSE and the player is not
        // running; in any other case the call has no effect.
        if (preparationState.equals(PreparationState.MEDIA_PREPARED)
                && (playbackState.equals(PlaybackState.DEFAULT)
                || playbackState.equals(PlaybackState.PAUSE))
                && mediaPlayer != null
                && !mediaPlayer.isPlaying()) {
            // The overlay is reset to transparent and faded to opaque over 380 ms as the video
            // starts.
            blackFrameLayout.setAlpha(0f);

            blackFrameLayout.animate().alpha(1f).setDuration(380).setListener(null);
            mediaPlayer.start();
            playbackState = PlaybackState.PLAYING;
            if (videoAdListener != null && ad != null) {
                videoAdListener.onVideoStart(ad);
            }
        }
    }

    private void pausePlayback() {
        // Mirror of startPlayback: pauses only a prepared player that is both marked PLAYING and
        // actually playing.
        if (preparationState.equals(PreparationState.MEDIA_PREPARED)
                && playbackState.equals(PlaybackState.PLAYING)
                && mediaPlayer != null
                && mediaPlayer.isPlaying()) {
            // The overlay is set opaque and faded back to transparent over 380 ms.
            blackFrameLayout.setAlpha(1f);

            blackFrameLayout.animate().alpha(0f).setDuration(380).setListener(null);

            mediaPlayer.pause();
            playbackState = PlaybackState.PAUSE;
            if (videoAdListener != null && ad != null) {
                videoAdListener.onVideoPause(ad);
            }
        }
    }

    /**
     * Prepares the bound ad's first video URL asynchronously; a call made while preparing or
     * prepared returns at once.
     */
    private void prepareMedia() {
        if (preparationState.equals(PreparationState.MEDIA_PREPARING)
                || preparationState.equals(PreparationState.MEDIA_PREPARED)) {
            return;
        }
        try {
            // Marked before any player call, so a call that arrives before preparation ends
            // returns at the guard above.
            preparationState = PreparationState.MEDIA_PREPARING;
            // reset returns the player to its idle state so setDataSource is accepted whether or
            // not earlier media was loaded.
            mediaPlayer.reset();
            Activity activity = ActivityUtils.getActivity(getContext());
            // The stored volume is reloaded and reported so the listener learns the starting
            // volume before the video is ready.
            volumeState = volumeController.getVolumeState();
            if (videoAdListener != null && ad != null) {
                if (volumeState == 1) {
                    videoAdListener.onVideoVolumeOpen(ad);
                } else {
                    videoAdListener.onVideoVolumeClose(ad);
                }
            }

            // Uses the first entry of the video list; an empty list or missing ad throws into the
            // catch below.
            mediaPlayer.setDataSource(activity, Uri.parse(ad.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl));
            mediaPlayer.prepareAsync();
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts here only when the view is visible; otherwise play starts it
                    // later, once the state reads MEDIA_PREPARED.
                    preparationState = PreparationState.MEDIA_PREPARED;
                    if (visible) {
                        startPlayback();
                        applyVolume();
                    }
                    if (videoAdListener != null && ad != null) {
                        videoAdListener.onVideoPrepared(ad);
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // stop pauses the video and hides the icon; returning false lets MediaPlayer
                    // go on to its completion listener, which is not set here.
                    stop();
                    return false;
                }
            });

        } catch (Throwable t) {
        }
    }

    /**
     * Runs on the main looper, so preparation deferred by bindAd happens on the UI thread; each
     * message carries the remaining attempt count in obj.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_START_PLAYBACK) {
                if (preparationState.equals(PreparationState.SURFACE_PREPARED)) {
                    prepareMedia();
                } else {
                    // retry until the surface is ready or the retry count runs out
                    int repeatTimes = (int) msg.obj;
                    // With the 3 from bindAd: 3 becomes 2 and is re-sent, 2 becomes 1 and is
                    // re-sent, 1 becomes 0 and posting stops.
                    repeatTimes--;
                    if (repeatTimes > 0) {
                        Message message = Message.obtain();
                        message.what = MSG_START_PLAYBACK;
                        message.obj = repeatTimes;
                        handler.sendMessageDelayed(message, MESSAGE_DELAY_MS);
                    }
                }
            }
        }
    };

    /**
     * Returns if the controller already reports open; the icon and player volume change here only
     * while playing, and otherwise play refreshes the icon later.
     */
    public void openVolume() {
        if (volumeController.getVolumeState() == 1) {
            return;
        }
        volumeController.setVolumeOpen(true);

        volumeState = volumeController.getVolumeState();
        if (videoAdListener != null && ad != null) {
            videoAdListener.onVideoVolumeOpen(ad);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updateVolumeIcon();
                applyVolume();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mirror of openVolume: returns unless the controller reports open, then stores muted and
     * notifies the listener.
     */
    public void closeVolume() {
        if (volumeController.getVolumeState() != 1) {
            return;
        }
        volumeController.setVolumeOpen(false);
        volumeState = volumeController.getVolumeState();
        if (videoAdListener != null && ad != null) {
            videoAdListener.onVideoVolumeClose(ad);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                updateVolumeIcon();
                applyVolume();
            }
        } catch (Exception e) {
        }
    }

    public void setVolumeController(VolumeController volumeController) {
        this.volumeController = volumeController;
    }

    public void bindAd(TapFeedAdImpl ad) {
        if (coverImageView != null) {
            // The cover is loaded on the view's message queue, skipped if the hosting activity is
            // gone, and taken from the ad's first image; it runs before the duplicate check below,
            // so it refreshes even for the same video.
            coverImageView.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityUtils.getActivity(getContext());
                    if (activity == null || activity.isDestroyed()) {
                        return;
                    }
                    Glide.with(activity)
                            .load(ad.getImageInfoList().get(0).imageUrl)
                            .into(coverImageView);
                }
            });
        }

        // When both ads have videos with the same first URL, the player keeps its media and
        // playback state.
        if (this.ad != null && ad != null
                && this.ad.getAdInfo().materialInfo.videoInfoList.size() != 0
                && ad.getAdInfo().materialInfo.videoInfoList.size() != 0
                && this.ad.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl.equals(ad.getAdInfo().materialInfo.videoInfoList.get(0).videoUrl)) {
            return;
        }
        this.ad = ad;
        // While the surface is still pending, preparation is handed to the handler with three
        // attempts; play can cancel these once the surface is ready.
        if (preparationState == PreparationState.SURFACE_PREPARING) {
            Message message = Message.obtain();
            message.what = MSG_START_PLAYBACK;
            message.obj = 3;
            handler.sendMessageDelayed(message, MESSAGE_DELAY_MS);
        } else {
            // A new ad replaces media already prepared or preparing: RESET lets prepareMedia load it.
            if (preparationState.equals(PreparationState.MEDIA_PREPARING)
                    || preparationState.equals(PreparationState.MEDIA_PREPARED)) {
                preparationState = PreparationState.RESET;
                playbackState = PlaybackState.DEFAULT;
            }
            // In SURFACE_PREPARED or RESET this prepares at once; the video then starts on its own
            // only if the view is visible.
            prepareMedia();
        }
    }

    /**
     * The first call after construction or stop only marks preChecked; calling onShown twice sets
     * visible and preChecked, and then plays on the second call.
     */
    public void onShown() {
        if (forbiddenPlay) {
            return;
        }
        visible = true;
        if (!preChecked) {
            preChecked = true;
            return;
        }
        play();
    }

    public void play() {
        if (forbiddenPlay) {
            return;
        }
        try {
            visible = true;
            // The icon is refreshed from the controller on every call, even when nothing is ready
            // to play.
            volumeState = volumeController.getVolumeState();
            updateVolumeIcon();
            // With media ready, playback starts now; with only the surface ready, pending retries
            // are cancelled and preparation begins, and onPrepared then starts playback because
            // visible is already set.
            if (preparationState.equals(PreparationState.MEDIA_PREPARED)) {
                startPlayback();
                applyVolume();
            } else if (preparationState.equals(PreparationState.SURFACE_PREPARED)) {
                handler.removeMessages(MSG_START_PLAYBACK);
                prepareMedia();
            }
            if (volumeVisible) {
                volumeImageView.setVisibility(VISIBLE);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Clears visible after pausing, so a preparation that completes later will not start playback.
     */
    public void onHidden() {
        try {
            volumeState = volumeController.getVolumeState();
            updateVolumeIcon();
            applyVolume();
            pausePlayback();
            // muteVolume only acts when volumeState is 0, so with sound open the player keeps its
            // lowered volume while paused.
            muteVolume();
            visible = false;
            volumeImageView.setVisibility(GONE);
        } catch (Throwable t) {
        }
    }

    /**
     * Like onHidden, but it allows a missing volume icon and clears preChecked, so the next
     * onShown only marks and does not play.
     */
    public void stop() {
        try {
            volumeState = volumeController.getVolumeState();
            if (volumeImageView != null) {
                updateVolumeIcon();
            }
            applyVolume();
            pausePlayback();
            muteVolume();
            visible = false;
            if (volumeImageView != null) {
                volumeImageView.setVisibility(GONE);
            }
            preChecked = false;
        } catch (Throwable t) {
        }
    }

    /**
     * Releases and drops both player and surface; startPlayback and pausePlayback then do nothing
     * because they check for a null player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (surface != null) {
                surface.release();
            }
            surface = null;
        }
    }

    public boolean getForbiddenPlay() {
        return this.forbiddenPlay;
    }

    /**
     * Stores the flag that onShown and play check before doing anything.
     */
    public void setFobiddenPlay(boolean needCloseVideo) {
        this.forbiddenPlay = needCloseVideo;
    }

    public boolean getInUserController() {
        return this.inUserController;
    }

    public void setInUserController(boolean inUserController) {
        this.inUserController = inUserController;
    }

    public boolean getPreChecked() {
        return this.preChecked;
    }

    /**
     * Detaching from the window stops playback and resets preChecked through stop.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    /**
     * Each callback checks both this and ad for null before firing.
     */
    private TapFeedAd.VideoAdListener videoAdListener = null;

    public void setVideoAdListener(TapFeedAd.VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    /**
     * The flag is always stored, but the icon changes at once only while the player is running.
     */
    public void setVolumeVisible(boolean volumeVisible) {
        this.volumeVisible = volumeVisible;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                volumeImageView.setVisibility(volumeVisible ? VISIBLE : GONE);
            }
        } catch (Exception e) {
        }
    }

    public enum PlaybackState {
        DEFAULT,
        PLAYING,
        PAUSE
    }

    public enum PreparationState {
        IDLE,
        SURFACE_PREPARING,
        SURFACE_PREPARED,
        RESET,
        MEDIA_PREPARING,
        MEDIA_PREPARED
    }
}
