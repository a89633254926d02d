package com.veltevel.ui.gateway

import android.net.Uri
import android.util.Log
import android.widget.VideoView
import com.veltevel.data.promo.PromoMediaCache
import com.veltevel.databinding.ViewGatewayIdleBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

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
    // The fetch can suspend for a while, so stop here if playback ended meanwhile rather than
    // starting a video nobody wants.
    if (!isActive || !player.playing) return
    // With no cached file, stream straight from the remote URL.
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
            if (!player.playing || !player.videoPrepared) return@withContext false
            // If querying the view throws, treat it as stopped so it gets restarted.
            val stopped = runCatching { !video.isPlaying }.getOrDefault(true)
            if (stopped) {
                player.restartVideo(video)
                true
            } else {
                false
            }
        }
        // Any healthy tick resets the count, so only an unbroken run of restarts ends the loop;
        // the 21st in a row does.
        restartBackoff = if (playbackError) restartBackoff + 1 else 0
        if (restartBackoff > 20) {
            Log.w("GatewayPromo", "promo video stopped looping; giving up after $restartBackoff restarts")
            return
        }
    }
}
