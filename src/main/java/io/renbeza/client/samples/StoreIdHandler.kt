/*
 * Fetches one store by its numeric store id and logs the outcome. The Long from the constructor is
 * exposed as storeId and wrapped, with the lenient flag, into storeReference by
 * storeIdReferenceOf.
 */
package io.renbeza.client.samples

import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.domain.Store

class StoreIdHandler internal constructor(
    get_storeId: Long,
    lenient: Boolean,
    private val logger: Logger) : GetStore {

    override val storeId: Long = get_storeId

    override val storeReference: StoreReference<Long> = storeIdReferenceOf(storeId, lenient)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The id is appended without quotes, unlike the string-id handlers; for example, id 42
        // yields "...: 42: %s", with the failure filling %s.
        val message = StringBuilder(if (request == null) "Could not get request id for get store: " else "Could not get store by store id: $request -> ")
            .append(storeId)
            .append(": %s")
            .toString()
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: Store) {
        if (result != null) {
            logger("Got store: %s = %s -> %s", storeId, result, request)
        } else {
            logger("No such store: %s -> %s", storeId, request)
        }
    }

}
