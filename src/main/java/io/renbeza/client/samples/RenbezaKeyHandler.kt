/*
 * Requests a Renbeza key of the type given at construction and logs either the failure or the key,
 * together with fixed settings for POS server-side encryption.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.config.GetRenbezaKey

class RenbezaKeyHandler internal constructor(
    get_type: RenbezaKeyType,
    private val logger: Logger) : GetRenbezaKey {

    override val type: RenbezaKeyType = get_type

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val message = if (request == null) "Could not get request id for get Renbeza key: %s" else "Could not get Renbeza key: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

    override fun onSuccess(request: Request, result: RenbezaKey) {
        // %tT prints the expiry as hours:minutes:seconds and %<tL reuses that same argument for
        // the milliseconds, so result.expires fills both.
        logger("Got Renbeza key for POS server side encryption: (%s, %s, %tT.%<tL) -> %s", result.type, result.name, result.expires, result)
        // The charset, algorithm and transformation are constant strings, logged the same way for
        // every key.
        logger("POS server side charset to use:        %s", "UTF-8")
        logger("POS server side algorithm to use:      %s", "RSA")
        logger("POS server side transformation to use: %s", "RSA/ECB/PKCS1Padding")
    }

}
