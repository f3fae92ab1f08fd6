/*
 * Wraps two video playback back ends behind one abstract player: Exo builds a media3 ExoPlayer
 * that plays HLS into a letterboxed SurfaceView, and Sys plays the URL through the platform
 * VideoView. Callers add view() to their layout, call open(url) for each stream, and then use
 * stop, pause, resumeLive or release. Both back ends report events only through the shared
 * listener field. Exo creates its player lazily on the first open and reuses it until release
 * clears it. Its layout pass and its video-size callback share videoWidth and videoHeight to keep
 * the surface at the video's aspect ratio.
 */
package tv.valbevio.app;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.HashMap;
import java.util.Map;

/**
 * Every callback in both subclasses uses listener without a null check, so each constructor
 * assigns it before any playback can start.
 */
abstract class Engine {
    /** Playback events; errors carry a coarse category and a detail string. */
    interface Listener {
        void onReady();
        void onVideoSize(int w, int h);
        void onFirstFrame();
        /**
         * The engines only pass one of these categories: geo, unavailable, timeout, unsupported or
         * media.
         */
        void onError(String category, String detail);
        /**
         * Both engines send false just before onReady, and Sys also sends it before onFirstFrame,
         * so a buffering indicator is cleared before playback is reported.
         */
        void onBuffering(boolean on);
    }

    Listener listener;
    abstract View view();
    abstract void open(String url);
    abstract void stop();
    abstract void pause();
    abstract void resumeLive();
    abstract void release();
    abstract String name();

    // ---------------- Exo ----------------

    static final class Exo extends Engine {
        FrameLayout box;
        SurfaceView surface;
        ExoPlayer player;
        private final Context context;
        /**
         * These hold the display size after pixel-aspect correction. They stay zero until the
         * first valid size callback, and until then fitSurface does nothing.
         */
        int videoWidth, videoHeight;

        Exo(Context ctx, Listener l) {
            this.context = ctx;
            this.listener = l;
            // Letterbox box: SurfaceView matches video aspect ratio, centered.
            box = new FrameLayout(ctx) {
                // Each layout pass of the box resizes the surface from the box's current size
                // before the children are laid out.
                @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                    fitSurface(right - left, bottom - top);
                    super.onLayout(changed, left, top, right, bottom);
                }
            };
            surface = new SurfaceView(ctx);
            box.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        }

        /** Sizes the SurfaceView to the video aspect ratio inside a bw x bh box. */
        private void fitSurface(int bw, int bh) {
            // It waits until both the video size and the box size are positive, which also avoids
            // dividing by zero.
            if (videoWidth > 0 && videoHeight > 0 && bw > 0 && bh > 0) {
                float videoRatio = (float) videoWidth / videoHeight;
                float boxRatio = (float) bw / bh;
                int w = bw, h = bh;
                // Wider video is fitted to the box width: 1920x1080 in a 1600x1200 box gives
                // 1600x900. Narrower video is fitted to the box height: 640x480 in 1920x1080 gives
                // w = round(1080 * 1.333) = 1440.
                if (videoRatio > boxRatio) h = Math.round(bw / videoRatio); else w = Math.round(bh * videoRatio);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
                if (lp.width != w || lp.height != h) {
                    lp.width = w; lp.height = h;
                    // This can run inside onLayout, so the relayout is posted rather than requested
                    // directly. The size check above stops repeated layout passes once the size
                    // has settled.
                    surface.post(surface::requestLayout);
                }
            }
        }

        @Override View view() { return box; }

        @Override void open(String url) {
            if (player == null) {
                // Buffer targets are in milliseconds. On low-RAM devices they drop to 12 s minimum
                // and 25 s maximum, and the rebuffer threshold rises slightly.
                int minBufferMs = 20_000, maxBufferMs = 45_000, rebufferMs = 1_000;
                if (App.lowRam) { minBufferMs = 12_000; maxBufferMs = 25_000; rebufferMs = 1_200; }
                // rebufferMs is needed both to start and to restart after a rebuffer. Time limits take
                // precedence over the byte target: 40 * 1024 * 1024 = 41,943,040 bytes, or 16 MiB
                // on low-RAM devices.
                LoadControl lc = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(minBufferMs, maxBufferMs,
                                rebufferMs, rebufferMs)
                        .setTargetBufferBytes((App.lowRam ? 16 : 40) * 1024 * 1024) // bytes safety cap
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();
                // Decoder fallback lets the renderer try another decoder when the preferred one
                // fails to initialise, instead of failing playback.
                RenderersFactory rf = new DefaultRenderersFactory(context)
                        .setEnableDecoderFallback(true);
                // The initial estimate drives variant choice before any throughput has been
                // measured, so low-RAM devices start on a lower bitrate.
                BandwidthMeter bm = new DefaultBandwidthMeter.Builder(context)
                        .setInitialBitrateEstimate(App.lowRam ? 1_500_000L : 3_000_000L)
                        .build();
                ExoPlayer.Builder b = new ExoPlayer.Builder(context, rf)
                        .setLoadControl(lc)
                        .setBandwidthMeter(bm);
                if (App.lowRam) {
                    // Cap the selected video size on low-RAM devices.
                    DefaultTrackSelector selector = new DefaultTrackSelector(context);
                    // Tracks larger than 1280x720 are excluded on low-RAM devices; otherwise the
                    // builder's default track selector is used.
                    selector.setParameters(selector.buildUponParameters().setMaxVideoSize(1280, 720));
                    b.setTrackSelector(selector);
                }
                player = b.build();
                // The player is bound once to the surface, which stays in box for the engine's
                // lifetime.
                player.setVideoSurfaceView(surface);
                player.addListener(new Player.Listener() {
                    // Only ready, buffering and ended produce events; STATE_IDLE is ignored. For a
                    // live stream, ending is reported as an unavailable error.
                    @Override public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY) { listener.onBuffering(false); listener.onReady(); }
                        else if (state == Player.STATE_BUFFERING) listener.onBuffering(true);
                        else if (state == Player.STATE_ENDED) listener.onError("unavailable", "ended");
                    }
                    @Override public void onRenderedFirstFrame() { listener.onFirstFrame(); }
                    @Override public void onVideoSizeChanged(VideoSize vs) {
                        if (vs.width > 0 && vs.height > 0) {
                            // A non-positive pixel ratio is treated as square pixels. For example,
                            // 1440x1080 with a ratio of 1.333 gives a display width of round(1440
                            // * 1.333) = 1920.
                            float par = vs.pixelWidthHeightRatio > 0f ? vs.pixelWidthHeightRatio : 1f;
                            videoWidth = Math.round(vs.width * par);
                            videoHeight = vs.height;
                            // The listener receives the raw stored dimensions, not the
                            // aspect-corrected width kept for layout.
                            listener.onVideoSize(vs.width, vs.height);
                            // Recompute the SurfaceView letterbox for the new aspect.
                            fitSurface(box.getWidth(), box.getHeight());
                        }
                    }
                    @Override public void onPlayerError(PlaybackException e) {
                        // In this case playback recovers silently and onError is never called. The
                        // player check is needed because release() sets the field to null.
                        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
                            // Fell behind the live window: re-seek to the live edge and continue.
                            player.seekToDefaultPosition();
                            player.prepare();
                            return;
                        }
                        // Walk the cause chain: the first HTTP error decides; 401/403/451 means a geo-block.
                        String cat = null;
                        // The walk starts at the cause rather than at e. The first response-code
                        // exception found decides the category regardless of errorCode, so a 404
                        // gives unavailable and a 451 gives geo.
                        Throwable t = e.getCause();
                        while (t != null) {
                            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                                int c = ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
                                cat = (c == 403 || c == 451 || c == 401) ? "geo" : "unavailable";
                                break;
                            }
                            t = t.getCause();
                        }
                        // Error codes are consulted only when no HTTP response code was found in
                        // the chain.
                        if (cat == null) {
                            if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                                    || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                                    || e.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) cat = "timeout";
                            else if (e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                                    || e.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) cat = "unavailable";
                            else if (e.errorCode >= 4000 && e.errorCode < 5000) cat = "unsupported";
                            else cat = "media";
                        }
                        // The detail is the symbolic name of the error code, not the exception
                        // message.
                        listener.onError(cat, PlaybackException.getErrorCodeName(e.errorCode));
                    }
                });
            }
            // A new HTTP factory and media source are built on every open, with 10-second connect
            // and read timeouts. Cross-protocol redirects allow HTTP and HTTPS to switch during a
            // redirect.
            Map<String, String> headers = new HashMap<>();
            DefaultHttpDataSource.Factory df = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Qr.ua)
                    .setConnectTimeoutMs(10_000)
                    .setReadTimeoutMs(10_000)
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(headers);

            // The MIME type is fixed to HLS, so URLs without a .m3u8 extension are still treated
            // as playlists.
            MediaItem item = new MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
            // Chunkless preparation lets the player prepare from playlist attributes without first
            // downloading media segments when the playlist declares enough information.
            HlsMediaSource.Factory hf = new HlsMediaSource.Factory(df)
                    .setAllowChunklessPreparation(true);
            // Setting the source replaces any previous stream on the reused player, and prepare
            // starts loading it immediately.
            player.setMediaSource(hf.createMediaSource(item));
            player.setPlayWhenReady(true);
            player.prepare();
        }

        /**
         * Clearing the items leaves the player empty, so playback resumes only through a new open.
         */
        @Override void stop() { if (player != null) { player.stop(); player.clearMediaItems(); } }
        @Override void pause() { if (player != null) player.setPlayWhenReady(false); }
        /**
         * For a live stream, the default position is the live edge, so paused time is skipped
         * instead of played late.
         */
        @Override void resumeLive() {
            if (player != null) {
                // Re-seek to the live edge on resume.
                player.seekToDefaultPosition();
                player.setPlayWhenReady(true);
            }
        }
        /**
         * Nulling the player makes the next open build a fresh one with the current settings.
         */
        @Override void release() { if (player != null) { player.release(); player = null; } }
        @Override String name() { return "exo"; }
    }

    // ---------------- Sys (VideoView) ----------------

    static final class Sys extends Engine {
        private final android.widget.VideoView videoView;
        private final FrameLayout box;

        Sys(Context ctx, Listener l) {
            this.listener = l;
            videoView = new android.widget.VideoView(ctx);
            box = new FrameLayout(ctx);
            box.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            // Playback starts only after preparation; until then onReady and onVideoSize are not
            // sent.
            videoView.setOnPreparedListener(mp -> {
                listener.onVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                listener.onBuffering(false);
                listener.onReady();
                videoView.start();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            videoView.setOnErrorListener((mp, what, extra) -> {
                listener.onError("media", "sys " + what + "/" + extra);
                return true;
            });
            // Completion is reported as an unavailable error, matching Exo's handling of
            // STATE_ENDED.
            videoView.setOnCompletionListener(mp -> listener.onError("unavailable", "ended"));
            videoView.setOnInfoListener((mp, what, extra) -> {
                if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) listener.onBuffering(true);
                else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) listener.onBuffering(false);
                else if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) { listener.onBuffering(false); listener.onFirstFrame(); }
                // Returning false leaves the info events unconsumed.
                return false;
            });
        }
        @Override View view() { return box; }

        @Override void open(String url) {
            // Any current playback is stopped first. setVideoURI then prepares asynchronously, and
            // the prepared listener starts playback.
            videoView.stopPlayback();
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", Qr.ua);
            videoView.setVideoURI(Uri.parse(url), headers);
        }
        @Override void stop() { videoView.stopPlayback(); }
        @Override void pause() { videoView.pause(); }
        /**
         * Unlike Exo, there is no seek to the live edge; playback continues from where it was
         * paused.
         */
        @Override void resumeLive() { videoView.start(); }
        /**
         * Release only stops playback, so the same VideoView can still take a later open.
         */
        @Override void release() { videoView.stopPlayback(); }
        @Override String name() { return "sys"; }
    }
}
