/*
 * Builds an IllegalArgumentException for invalid message data whose message names the offending
 * key or else the bundle's text, and whose toString puts the protocol first.
 */
package io.renbeza.client.meta.bundle3

import android.os.PersistableBundle
import io.renbeza.client.meta.util.initCauseSafely

/**
 * Signals invalid message data.
 */
class BundleException(val protocol: ProtocolVersion?,
                      data: PersistableBundle? = null,
                      val key: String? = null,
                      cause: Throwable? = null)
    : IllegalArgumentException("invalid message data: " + describe(key, data)) {

    init {
        initCauseSafely(cause)
    }

    override fun toString() = "$protocol: $message"

    private companion object {

        /**
         * A key wins over data: key "id" gives 'id' even when a bundle is passed, and both null
         * give "no data".
         */
        fun describe(key: String?, data: PersistableBundle?) = when {
            key != null -> "'$key'"
            else -> data?.toString() ?: "no data"
        }

    }

}
