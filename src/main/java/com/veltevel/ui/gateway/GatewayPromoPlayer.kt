/*
 * Lays out the idle-screen promo views from a PromoScreenConfig and drives either a
 * coroutine-timed image rotation or a muted, looping video. bind first sets text and visibility
 * through layout. It then either leaves an already-running video alone, or tears everything down
 * with pause and starts again through startPlayback. The playing flag is the shared stop signal:
 * the slideshow loop, the video coroutine and every posted callback check it before acting. Video
 * work runs in runPromoVideo, which fetches a cached file, hands the URI to playPromoVideo on the
 * main thread, and then polls, calling restartVideo when playback stalls.
 */
package com.veltevel.ui.gateway

import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.VideoView
import coil.load
import com.veltevel.data.promo.PromoMediaCache
import com.veltevel.data.promo.PromoScreenConfig
import com.veltevel.databinding.ViewGatewayIdleBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the configured idle screen: label, optional text above/below, and a continuous
 * center promo — slideshow (Coil crossfade) or video (VideoView, looped and muted).
 *
 * Video playback is restarted on completion and retried after a short delay on errors.
 */
class GatewayPromoPlayer(private val scope: CoroutineScope) {
    companion object {
        private const val TAG = "GatewayPromo"
        /**
         * Delay before the error listener reattaches the stream after a VideoView error.
         */
        private const val ERROR_RETRY_MS = 750L
        private const val WATCHDOG_MS = 1_500L
        private const val MAX_RESTARTS = 20
    }

    private var idle: ViewGatewayIdleBinding? = null
    private var config: PromoScreenConfig? = null
    private var portrait = false
    internal var playing = false
    /**
     * Set by runPromoVideo to the local file URI or the remote one; restartVideo returns false
     * while it is still null.
     */
    internal var videoUri: Uri? = null
    /**
     * Set true only by the prepared listener and reset on pause, reattach and error, so the
     * watchdog ignores a VideoView that is still preparing instead of treating it as stalled.
     */
    internal var videoPrepared = false
    private var slideJob: Job? = null
    private var videoJob: Job? = null

    fun bind(
        idle: ViewGatewayIdleBinding,
        config: PromoScreenConfig?,
        portrait: Boolean,
        legacyText: String?,
        start: Boolean,
    ) {
        val recreated = this.idle !== idle
        val sameConfig = this.config == config
        val sameLayout = this.portrait == portrait
        // Playback is kept only for the same binding, config and orientation, with start requested
        // and a video actually playing. For example, a rotation flips sameLayout and forces a full
        // restart. If isPlaying throws, it counts as not playing.
        val keepPlaying = !recreated && sameConfig && sameLayout && start && playing &&
            config?.contentType == PromoScreenConfig.ContentType.VIDEO &&
            runCatching { idle.gatewayIdlePromoVideo.isPlaying }.getOrDefault(false)
        this.idle = idle
        this.config = config
        this.portrait = portrait
        // layout runs before the keep check, so text and visibility refresh on every bind, even
        // when the video keeps running.
        layout(idle, config, portrait, legacyText)
        if (keepPlaying) return
        // pause cancels both jobs and detaches the video listeners, so a fresh start does not
        // overlap the previous one's loops.
        pause()
        this.idle = idle
        this.config = config
        this.portrait = portrait
        // When start is false or the config has no content, the views stay as layout left them and
        // nothing plays.
        if (start && config != null && config.hasContent) {
            startPlayback()
        }
    }

    fun pause() {
        playing = false
        videoPrepared = false
        slideJob?.cancel()
        slideJob = null
        videoJob?.cancel()
        videoJob = null
        val b = idle ?: return
        val video = b.gatewayIdlePromoVideo ?: return
        try {
            if (video.isPlaying) video.pause()
        } catch (_: Throwable) {
        }
        // Clearing the listeners after stopping keeps the completion and error handlers from
        // reattaching the stream once paused.
        video.stopPlayback()
        video.setOnPreparedListener(null)
        video.setOnCompletionListener(null)
        video.setOnErrorListener(null)
        video.visibility = View.GONE
    }

    /**
     * Dropping the binding means the next bind sees recreated as true and cannot keep old
     * playback.
     */
    fun release() {
        pause()
        idle = null
        config = null
        videoUri = null
        playing = false
    }

    private fun layout(
        idle: ViewGatewayIdleBinding,
        config: PromoScreenConfig?,
        portrait: Boolean,
        legacyText: String?,
    ) {
        val hasPromo = config?.hasContent == true
        val legacy = legacyText?.trim().orEmpty()
        // After trimming, legacy text that is only whitespace counts as empty; with no promo
        // content either, the whole card is hidden.
        if (!hasPromo && legacy.isEmpty()) {
            idle.gatewayIdlePromoCard.visibility = View.GONE
            hideMedia(idle)
            idle.gatewayIdlePromoAbove.visibility = View.GONE
            idle.gatewayIdlePromoBelow.visibility = View.GONE
            idle.gatewayIdlePromoMessage.visibility = View.GONE
            return
        }
        idle.gatewayIdlePromoCard.visibility = View.VISIBLE

        // Legacy text is shown only when the config has no content, in the message view under the
        // label.
        if (!hasPromo) {
            hideMedia(idle)
            idle.gatewayIdlePromoLabel.visibility = View.VISIBLE
            idle.gatewayIdlePromoAbove.visibility = View.GONE
            idle.gatewayIdlePromoBelow.visibility = View.GONE
            idle.gatewayIdlePromoMessage.visibility = View.VISIBLE
            idle.gatewayIdlePromoMessage.text = legacy
            return
        }

        val cfg = config!!
        // Above and below texts appear only in portrait; in landscape both become null and their
        // views are hidden.
        val above = cfg.textAbove?.takeIf { portrait }
        val below = cfg.textBelow?.takeIf { portrait }
        idle.gatewayIdlePromoAbove.text = above.orEmpty()
        idle.gatewayIdlePromoAbove.visibility =
            if (above.isNullOrBlank()) View.GONE else View.VISIBLE
        idle.gatewayIdlePromoBelow.text = below.orEmpty()
        idle.gatewayIdlePromoBelow.visibility =
            if (below.isNullOrBlank()) View.GONE else View.VISIBLE

        // TEXT hides the media host. SLIDESHOW and VIDEO hide the label and message and show the
        // host, with the slide view shown only for SLIDESHOW. The video view is made visible later
        // by attachAndPlay.
        when (cfg.contentType) {
            PromoScreenConfig.ContentType.TEXT -> {
                hideMedia(idle)
                idle.gatewayIdlePromoLabel.visibility = View.VISIBLE
                idle.gatewayIdlePromoMessage.text = cfg.text.orEmpty()
                idle.gatewayIdlePromoMessage.visibility =
                    if (cfg.text.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            PromoScreenConfig.ContentType.SLIDESHOW,
            PromoScreenConfig.ContentType.VIDEO -> {
                idle.gatewayIdlePromoLabel.visibility = View.GONE
                idle.gatewayIdlePromoMessage.visibility = View.GONE
                idle.gatewayIdlePromoMediaHost.visibility = View.VISIBLE
                idle.gatewayIdlePromoSlide.visibility =
                    if (cfg.contentType == PromoScreenConfig.ContentType.SLIDESHOW) View.VISIBLE
                    else View.GONE
                if (cfg.contentType != PromoScreenConfig.ContentType.VIDEO) {
                    idle.gatewayIdlePromoVideo.visibility = View.GONE
                }
            }
            else -> Unit
        }
    }

    private fun hideMedia(idle: ViewGatewayIdleBinding) {
        idle.gatewayIdlePromoMediaHost.visibility = View.GONE
        idle.gatewayIdlePromoSlide.visibility = View.GONE
        idle.gatewayIdlePromoVideo.visibility = View.GONE
        // runCatching keeps a throwing stopPlayback from aborting the layout pass.
        runCatching { idle.gatewayIdlePromoVideo.stopPlayback() }
    }

    private fun startPlayback() {
        val b = idle ?: return
        val cfg = config?.takeIf { it.hasContent } ?: return
        // playing is set before dispatch so the slideshow loop and video coroutine see it true
        // from their first check; TEXT content sets it but starts nothing.
        playing = true
        when (cfg.contentType) {
            PromoScreenConfig.ContentType.SLIDESHOW -> startSlideshow(b, cfg)
            PromoScreenConfig.ContentType.VIDEO -> startVideo(b, cfg)
            else -> Unit
        }
    }

    private fun startSlideshow(idle: ViewGatewayIdleBinding, promo: PromoScreenConfig) {
        val images = promo.slideshowImages
        // An empty list changes no views. A single image is loaded once and no rotation job is
        // launched.
        if (images.isEmpty()) return
        idle.gatewayIdlePromoMediaHost.visibility = View.VISIBLE
        idle.gatewayIdlePromoSlide.visibility = View.VISIBLE
        idle.gatewayIdlePromoVideo.visibility = View.GONE
        fun show(index: Int) {
            idle.gatewayIdlePromoSlide.load(images[index]) {
                crossfade(400)
            }
        }
        show(0)
        if (images.size == 1) return
        // rotationSeconds is clamped to 1..120, so 0 gives 1000 ms and 300 gives 120000 ms.
        val intervalMs = (promo.rotationSeconds.coerceIn(1, 120)) * 1000L
        var index = 0
        slideJob = scope.launch {
            while (isActive && playing) {
                delay(intervalMs)
                if (!isActive || !playing) break
                // The index wraps: with 3 images it steps 0, 1, 2, 0.
                index = (index + 1) % images.size
                show(index)
            }
        }
    }

    private fun startVideo(idle: ViewGatewayIdleBinding, promo: PromoScreenConfig) {
        // A null URL returns before any view change or job launch.
        val url = promo.videoUrl ?: return
        idle.gatewayIdlePromoMediaHost.visibility = View.VISIBLE
        idle.gatewayIdlePromoSlide.visibility = View.GONE
        val video = idle.gatewayIdlePromoVideo
        // The coroutine runs on the scope's dispatcher; runPromoVideo moves each VideoView call
        // onto Dispatchers.Main.
        videoJob = scope.launch {
            runPromoVideo(this@GatewayPromoPlayer, idle, url, video)
        }
    }

    internal fun playPromoVideo(video: VideoView, uri: Uri) {
        // Returns early if pause ran while runPromoVideo was fetching the file.
        if (!playing) return
        attachAndPlay(video, uri)
    }

    private fun attachAndPlay(video: VideoView, uri: Uri) {
        videoPrepared = false
        // Each call replaces all three listeners, so repeated reattaches do not stack handlers.
        video.setOnPreparedListener { mp ->
            applyLoop(mp)
            videoPrepared = true
            if (playing) {
                try {
                    mp.start()
                } catch (_: Throwable) {
                }
            }
        }
        video.setOnCompletionListener { mp ->
            applyLoop(mp)
            if (!playing) return@setOnCompletionListener
            // The in-place seek and start is tried first; only if it throws is the VideoView
            // reattached on the next frame.
            val restarted = try {
                mp.seekTo(0)
                mp.start()
                true
            } catch (_: Throwable) {
                false
            }
            if (!restarted) {
                video.post {
                    if (!playing) return@post
                    attachAndPlay(video, uri) // full reattach as last resort
                }
            }
        }
        video.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "promo video error what=$what extra=$extra uri=$uri")
            videoPrepared = false
            if (playing) {
                // Retry after a short delay.
                video.postDelayed({
                    if (playing) attachAndPlay(video, uri)
                }, ERROR_RETRY_MS)
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }
        video.visibility = View.VISIBLE
        // Set the URI on the next frame, only if still playing.
        video.post {
            if (!playing) return@post
            video.setVideoURI(uri)
        }
    }

    internal fun restartVideo(video: VideoView): Boolean {
        val uri = videoUri ?: return false
        // Try an in-place restart first.
        val restarted = try {
            video.seekTo(0)
            video.start()
            // Success is judged by isPlaying right after start; a false or thrown result falls
            // through to a reattach.
            video.isPlaying
        } catch (_: Throwable) {
            false
        }
        if (restarted) return true
        // Fall back to a full reattach with the stored uri.
        attachAndPlay(video, uri)
        // Returns true whenever a URI is stored, whether it restarted in place or reattached.
        return true
    }

    private fun applyLoop(player: MediaPlayer) {
        try {
            // Each setter is guarded separately, so a failure to set looping does not skip muting.
            // Both the prepared and completion listeners call this.
            player.isLooping = true
        } catch (_: Throwable) {
        }
        // Promo video plays muted.
        try {
            player.setVolume(0f, 0f)
        } catch (_: Throwable) {
        }
    }
}

/** Runs the suspend video loop for [GatewayPromoPlayer]. */
@Suppress("LongMethod", "TooGenericExceptionCaught", "MagicNumber")
internal suspend fun CoroutineScope.runPromoVideo(
    player: GatewayPromoPlayer,
    idle: ViewGatewayIdleBinding,
    url: String,
    video: VideoView,
) {
    // Drop cached videos other than this one, then fetch (or reuse) the local copy.
    PromoMediaCache.pruneVideosExcept(idle.root.context, url)
    val localFile = PromoMediaCache.ensureVideo(idle.root.context, url)
    // Checked after fetching, so a pause or cancellation during the fetch drops the result.
    if (!isActive || !player.playing) return
    // When no local file is returned, the original URL is streamed as a parsed URI.
    val videoUri = localFile?.let { Uri.fromFile(it) } ?: Uri.parse(url)
    player.videoUri = videoUri
    withContext(Dispatchers.Main) { player.playPromoVideo(video, videoUri) }

    // Watchdog: every 1.5 s, if the VideoView has been prepared yet is no
    // longer playing, restart the stream. Consecutive restarts are counted
    // and the loop gives up once there have been more than 20 in a row.
    var restartBackoff = 0
    while (isActive && player.playing) {
        delay(1500L)
        if (!isActive || !player.playing) return
        val playbackError = withContext(Dispatchers.Main) {
            // A tick after pause or before preparation counts as no error and resets the counter.
            if (!player.playing || !player.videoPrepared) return@withContext false
            // If isPlaying throws, the video counts as stopped.
            val stopped = runCatching { !video.isPlaying }.getOrDefault(true)
            if (stopped) {
                player.restartVideo(video)
                true
            } else {
                false
            }
        }
        // Any healthy tick resets the count to zero; 21 stalled ticks in a row, about 31.5 s, end
        // the loop.
        restartBackoff = if (playbackError) restartBackoff + 1 else 0
        if (restartBackoff > 20) {
            Log.w("GatewayPromo", "promo video stopped looping; giving up after $restartBackoff restarts")
            return
        }
    }
}
