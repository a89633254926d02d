/*
 * Fetches stores without setting a query or the linked flag, and logs the failure, that there are
 * none, or the list with its size; the handler holds no state beyond the logger.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores
import io.renbeza.client.domain.Store

class StoresHandler internal constructor(private val logger: Logger) : GetStores {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The failure fills the one %s in either message.
        val message = if (request == null) "Could not get request id for get stores: %s" else "Could not get stores: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: List<Store>) {
        val size = result.size
        if (size == 0) {
            logger("No stores: %s", request)
        } else {
            logger("Got %d store(s): %s -> %s", size, result, request)
        }
    }

}
