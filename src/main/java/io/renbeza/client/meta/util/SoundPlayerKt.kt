package io.renbeza.client.meta.util

import android.content.Context
import android.media.MediaPlayer

/**
 * Plays a raw sound `resource`, releasing the player once completed.
 * @param context  the context
 * @param resource the raw audio resource identifier
 * @return `true` if playback started, `false` if it failed, or `null` without a resource or player.
 */
public fun playSound(context: Context, resource: Int?): Boolean? {
    return resource?.let {
        // MediaPlayer.create returns null when the resource cannot be prepared, which yields null
        // rather than false.
        MediaPlayer.create(context, it)?.let { player ->
            try {
                player.setOnCompletionListener {
                    releasePlayer(it)
                }
                player.start()
                true
            } catch (t: Throwable) {
                // A failed start releases the player here, since no completion callback will
                // release it.
                player.release()
                false
            }
        }
    }
}

public fun releasePlayer(player: MediaPlayer) {
    player.release()
}
