/*
 * Fetches the linked stores, with linked fixed at true, and logs the failure, an empty result, or
 * the list with its size; the handler keeps no state beyond the logger.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores
import io.renbeza.client.domain.Store

class LinkedStoresHandler internal constructor(private val logger: Logger) : GetStores {

    override val linked: Boolean = true

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val message = if (request == null) "Could not get request id for get linked stores: %s" else "Could not get linked stores: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: List<Store>) {
        val size = result.size
        // An empty list is logged as "no linked stores" rather than with a count of 0.
        if (size == 0) {
            logger("No linked stores: %s", request)
        } else {
            logger("Got %d linked store(s): %s -> %s", size, result, request)
        }
    }

}
