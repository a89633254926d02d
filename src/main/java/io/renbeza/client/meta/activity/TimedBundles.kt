/*
 * Reads the RENBEZA_ entries of an Android Bundle. getElapsed turns the RENBEZA_TIME millisecond
 * timestamp into elapsed time in a chosen unit, and isWithinAge and isOlderThan compare that time
 * to an age. The if-helpers run a block only when the check passes, and describeBundle builds a
 * text of the request entries. A missing bundle or a time of 0 makes elapsed time null, both
 * checks null and both helpers skip their block.
 */
package io.renbeza.client.meta.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import io.renbeza.client.meta.util.ServerTimestamp
import io.renbeza.client.meta.util.formatDefault
import java.util.concurrent.TimeUnit

/**
 * Timestamp based actions on Bundles.
 */
object TimedBundles {

    const val APP_ID_KEY = "RENBEZA_APP_ID"

    const val TIME_KEY = "RENBEZA_TIME"

    const val REQUEST_ID_KEY = "RENBEZA_REQUEST_ID"

    const val REQUEST_STATE_KEY = "RENBEZA_REQUEST_STATE"

    const val TOKEN_KEY = "RENBEZA_TOKEN"

    const val LOCALE_KEY = "RENBEZA_LOCALE"

    const val POS_DATA_KEY = "RENBEZA_POS_DATA"

    const val CODE_KEY = "RENBEZA_CODE"

    /**
     * The bound is inclusive: with age 2 000, an elapsed time of 2 000 counts as within age.
     */
    fun isWithinAge(
        bundle: Bundle?, age: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
    ): Boolean? = getElapsed(
        bundle = bundle,
        unit = unit,
    )?.let { elapsed ->
        elapsed <= age
    }

    /**
     * Also inclusive, so an elapsed time equal to age makes both this and isWithinAge true. For
     * example, stamped 10 000 ms ago with age 2 000 gives older true and within false.
     */
    fun isOlderThan(
        bundle: Bundle?,
        age: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
    ): Boolean? = getElapsed(
        bundle = bundle,
        unit = unit,
    )?.let { elapsed ->
        elapsed >= age
    }

    /**
     * Null intent or no extras leads to a null result.
     */
    fun describeIntent(
        intent: Intent?,
        age: Long = 2_000L, // 2s
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        includePosData: Boolean = true,
    ): String? = describeBundle(
        bundle = intent?.extras,
        age = age,
        unit = unit,
        includePosData = includePosData,
    )

    /**
     * Formats only when REQUEST_ID_KEY is present. Otherwise, or when anything inside throws, the
     * result falls back to bundle.toString(), and a null bundle gives null. The array order is
     * request id, state, code, formatted time, elapsed time, token, locale and POS data, followed
     * by a flag that is true when the bundle is older than age.
     */
    fun describeBundle(
        bundle: Bundle?,
        age: Long = 2_000L, // 2s
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        includePosData: Boolean = true,
    ): String? = runCatching {
        bundle?.let { bundle ->
            bundle.getString(
                REQUEST_ID_KEY,
            )?.let { requestId ->
                formatDefault(
                    bundle,
                    arrayOf<Any?>(
                        requestId,
                        bundle.getString(
                            REQUEST_STATE_KEY,
                        ),
                        bundle.getString(
                            CODE_KEY,
                        ),
                        bundle.getLong(
                            TIME_KEY,
                        ).let { timestamp ->
                            if (timestamp != 0L) {
                                // An absent key reads as 0 from getLong, so 0 is treated as no
                                // timestamp.
                                ServerTimestamp.format(
                                    date = timestamp,
                                )
                            } else null
                        },
                        getElapsed(
                            bundle = bundle,
                            unit = unit,
                        ),
                        bundle.getString(
                            TOKEN_KEY,
                        ),
                        bundle.getString(
                            LOCALE_KEY,
                        ),
                        if (includePosData) {
                            // Any entry that is not a PersistableBundle becomes null.
                            bundle.getParcelable<Parcelable?>(
                                POS_DATA_KEY,
                            ) as? PersistableBundle
                        } else null,
                    ),
                    isOlderThan(
                        bundle = bundle,
                        age = age,
                        unit = unit,
                    ) == true,
                )
            }
        }
    }.getOrNull() ?: bundle?.toString()

    /**
     * An exception in block is swallowed and gives null, the same as a block returning null.
     */
    fun <T: Any> ifWithinAge(
        bundle: Bundle?,
        age: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        block: (Bundle) -> T?,
    ): T? = if (isWithinAge(
            bundle = bundle,
            age = age,
            unit = unit,
        ) == true
    ) {
        bundle?.let { bundle ->
            runCatching {
                block(bundle)
            }.onFailure {
                return@let null
            }.getOrNull()
        }
    } else null

    /**
     * Same as ifWithinAge but gated on isOlderThan; failures in block also give null.
     */
    fun <T: Any> ifOlderThan(
        bundle: Bundle?,
        age: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        block: (Bundle) -> T,
    ): T? = if (isOlderThan(
            bundle = bundle,
            age = age,
            unit = unit,
        ) == true
    ) {
        bundle?.let { bundle ->
            runCatching {
                block(bundle)
            }.onFailure {
                return@let null
            }.getOrNull()
        }
    } else null

    /**
     * A timestamp in the future gives a negative elapsed time, which counts as within any
     * non-negative age. convert truncates, so 2 500 ms in SECONDS gives 2.
     */
    fun getElapsed(
        bundle: Bundle?,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
    ): Long? = bundle?.getLong(
        TIME_KEY,
    )?.let { timestamp ->
        if (timestamp != 0L) {
            unit.convert(
                System.currentTimeMillis() - timestamp,
                TimeUnit.MILLISECONDS,
            )
        } else null
    }
}
