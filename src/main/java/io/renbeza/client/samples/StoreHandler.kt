/*
 * Fetches the store without any id or reference of its own and logs the failure, the store, or
 * that no store is configured; the handler keeps no state beyond the logger.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStore
import io.renbeza.client.domain.Store

class StoreHandler internal constructor(private val logger: Logger) : GetStore {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The failure fills the single %s in either message.
        val message = if (request == null) "Could not get request id for get store: %s" else "Could not get store: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Store) {
        if (result != null) {
            logger("Got configured store: %s -> %s", request, result)
        } else {
            logger("No store configured: %s", request)
        }
    }

}
