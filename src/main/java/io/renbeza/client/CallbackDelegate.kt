/*
 * Sends exceptions and failure reasons to CallbackDispatcher.reportFailure; a bare exception is
 * reported with ctor false.
 */
package io.renbeza.client

import io.renbeza.client.meta.dispatch.CallbackDispatcher

open class CallbackDelegate {

    fun onErr(exception: Exception) = onErr(exception, false)

    fun onErr(reason: Any, ctor: Boolean) {
        CallbackDispatcher.reportFailure(this, reason, ctor)
    }

}
