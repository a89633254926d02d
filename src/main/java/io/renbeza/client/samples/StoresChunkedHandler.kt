/*
 * Gathers stores that arrive in chunks until a limit is reached, then logs the whole set. The
 * stores list is shared across every onSuccess call, so each chunk adds to what earlier chunks
 * collected.
 */
package io.renbeza.client.samples

import io.renbeza.client.Chunkable
import io.renbeza.client.processChunks
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores
import io.renbeza.client.domain.Store
import kotlin.math.absoluteValue

class StoresChunkedHandler internal constructor(
        logger: Logger,
        private val limit: Int) : GetStores {

    private val logger: Logger = logger
    private val stores = ArrayList<Store>()

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val message = if (request == null) "Could not get request id for get stores: %s" else "Could not get stores: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: List<Store>) {
        // The request must be Chunkable, or the cast throws. The callback returns whether to keep
        // receiving: with limit 3 or -3 it returns false once the third store is added, and with
        // limit 0 it stops after the first.
        if ((request as Chunkable).processChunks(result) { store, last, chunk ->
                    stores.add(store)
                    if (last) logger("Done processing chunk: (%s, %d) -> %s", request.id, request.requestCode, request)
                    // keep receiving chunks until the limit is reached
                    stores.size < limit.absoluteValue
                }) {
            // This runs only when processChunks returns true, and the summary covers every store
            // gathered so far.
            logger("Done processing final chunk: (%s, %d) -> %s", request.id, request.requestCode, request)
            val size = stores.size
            if (size == 0) {
                logger("No stores: %s", request)
            } else {
                logger("Got %d store(s): %s -> %s", size, stores, request)
            }
        }
    }

}
