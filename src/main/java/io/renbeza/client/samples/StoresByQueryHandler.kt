/*
 * Fetches the stores that match a query string given at construction and logs the failure, an
 * empty match, or the matches with their count.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStores
import io.renbeza.client.domain.Store

class StoresByQueryHandler internal constructor(
    query: String,
    private val logger: Logger) : GetStores {

    override val query: String = query

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val message = if (request == null) "Could not get request id for get stores matching '%s' query: %s" else "Could not get stores matching '%s' query: $request -> %s"
        // Both messages hold two %s placeholders, filled in order by the query and then the
        // failure; the request, when present, is already in the text.
        logger(failure.asFailureException(request), message, query, failure)
    }

    override fun onSuccess(request: Request, result: List<Store>) {
        val size = result.size
        if (size == 0) {
            logger("No stores matching '%s' query: %s", query, request)
        } else {
            logger("Got %d store(s) matching '%s' query: %s -> %s", size, query, result, request)
        }
    }

}
