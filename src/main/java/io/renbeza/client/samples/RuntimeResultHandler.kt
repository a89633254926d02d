/*
 * Checks runtime traits and logs the outcome. On success the result lists the invalid traits, and
 * only when that list is empty does the handler go on to the request's capabilities to report
 * whether transactions can be processed.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetRuntime

class RuntimeResultHandler internal constructor(private val logger: Logger) : GetRuntime {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val message = if (request == null) "Could not get request id for get runtime: %s" else "Could not get runtime: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: List<String>) {
        val size = result.size
        if (size == 0) {
            logger("All runtime traits valid: %s", request)
            val capabilities = request.capabilities
            val readiness = capabilities.readiness
            // Ready holds only when readiness exists and its ready flag is true, so a null
            // readiness falls through to the not-ready line.
            if (readiness?.ready == true) {
                logger("Renbeza ready to process transactions in: %s -> %s", capabilities.store, readiness)
            } else {
                logger("Renbeza not ready to process transactions: %s", readiness)
            }
        } else {
            logger("Got %d invalid runtime trait(s): %s -> %s", size, result, request)
        }
    }

}
