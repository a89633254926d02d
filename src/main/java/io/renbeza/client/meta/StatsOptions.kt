package io.renbeza.client.meta

import java.util.Objects

/**
 * @param callbackIds List of callbacks to capture duration measurements. Default contains all.
 * @param logLevel Level to log measurement limit reached. Default is [SoftLog.Level.Output]
 * @param waitLimit Duration time that reached measurement time will log at the [logLevel].
 * @param execLimit Duration time that reached measurement time will log at the [logLevel].
 * @param respLimit Duration time that reached measurement time will log at the [logLevel].
 * @param durationTotalLimit Total duration (wait, exec, resp) that reached measurement time will log.
 * @param requestsLimit Number of requests to possibly keep stats for to limit memory use.
 *
 */
public open class StatsOptions @JvmOverloads constructor (
        public val logLevel: Int? = null,
        public val callbackIds: Set<Int>? = null,
        public val requestsLimit: Int = 3,
        public val waitLimit: Long? = null,
        public val execLimit: Long? = null,
        public val respLimit: Long? = null,
        public val durationTotalLimit: Long? = null
) {

    final override fun equals(other: Any?) = when {
        other !is StatsOptions -> false
        this === other -> true
        else -> logLevel == other.logLevel &&
                callbackIds == other.callbackIds &&
                requestsLimit == other.requestsLimit &&
                waitLimit == other.waitLimit &&
                execLimit == other.execLimit &&
                respLimit == other.respLimit &&
                durationTotalLimit == other.durationTotalLimit
    }

    final override fun hashCode() = Objects.hash(logLevel, requestsLimit, waitLimit, execLimit, respLimit, durationTotalLimit)

    override fun toString() = with(logLevel?.takeIf { it != Int.MIN_VALUE } ?: 5)
    { "StatsOptions[$this; $requestsLimit; $waitLimit/$execLimit/$respLimit; $$durationTotalLimit]" }

}
