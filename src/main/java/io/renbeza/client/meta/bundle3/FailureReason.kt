/*
 * Builds a runtime failure with a fallback message when none is given, an optional cause, and a
 * remote flag that toString formats.
 */
package io.renbeza.client.meta.bundle3

import io.renbeza.client.meta.util.formatDefault
import io.renbeza.client.meta.util.initCauseSafely

class FailureReason(message: String?, cause: Throwable? = null, val remote: Boolean = false)
    : RuntimeException(message ?: "__00f18ff786ec2b604e710efdfc788d04__") {

    init {
        initCauseSafely(cause)
    }

    override fun toString() = formatDefault(message, remote)

}
