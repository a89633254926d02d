package io.renbeza.client.samples

import android.os.Handler
import android.os.Looper
import kotlin.random.Random

/**
 * Runs [block] on the main thread after a random delay of 0 up to (not including) [maxDelay] ms, so the abort
 * samples try their abort at an unpredictable stage of the request. A [maxDelay] of 0 or less runs it at once.
 */
internal fun randomDelay(maxDelay: Long, block: () -> Unit) {
    val delay = if (maxDelay > 0) Random.nextLong(maxDelay) else 0L
    Handler(Looper.getMainLooper()).postDelayed(block, delay)
}
