/*
 * Writes one CallbackStats record to the wrapped Logger as a header line followed by nine indented
 * field lines. It returns the Logger from the final call, so callers can chain on it.
 */
package io.renbeza.client.samples

import io.renbeza.client.Logger
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.stats

internal class CallbackStatsLogger(private val logger: Logger) : (CallbackStats) -> Logger {
    override fun invoke(stats: CallbackStats): Logger {
        logger("Request %s stats: %s", stats.name, stats)
        logger(" - count:   %d", stats.count)
        logger(" - sum:     %d", stats.sum)
        logger(" - min:     %dms", stats.min)
        // Average is the only floating-point field here, printed with two decimals; the other
        // numbers print as whole values.
        logger(" - avg:     %.2fms", stats.avg)
        logger(" - max:     %dms", stats.max)
        logger(" - warn:    %d", stats.warn)
        logger(" - limit:   %dms", stats.limit)
        logger(" - threads: %s", stats.threads)
        return logger(" - stats:   %s", stats.stats)
    }
}
