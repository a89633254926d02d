/*
 * Login handler that builds username/password credentials from its stored char arrays plus the
 * RenbezaKey of each call, and hands them to the callback. It reports failures with the request
 * and failure, and successes with the capabilities descriptor. The force flag is exposed as the
 * interface property.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.usernamePasswordOf

class PosAppEncryptionLogin(
    override val force: Boolean,
    private val username: CharArray,
    private val password: CharArray,
    private val logger: Logger
) : LoginRenbeza {
    override fun onCredentials(
        request: Request,
        state: LoginRenbeza.State,
        key: RenbezaKey,
        callback: Action.Callback<RenbezaCredentials>
    ) {
        // The key received here goes into usernamePasswordOf with the username and password, so
        // the credentials depend on the key of this call.
        callback(request, usernamePasswordOf(username, password, key))
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val s = request?.let { "Could not process login: $request -> %s" } ?: "Could not get request id for login: %s"
        // The request is embedded in the format string, leaving %s for the failure, and the
        // exception from asFailureException is logged with it.
        logger(failure.asFailureException(request), s, failure)
    }

    override fun onSuccess(request: Request, result: Boolean) {
        val descriptor = request.capabilities.descriptor
        // True is logged as a new login and false as already logged in; both lines carry the same
        // descriptor.
        if (result) {
            logger("Renbeza login: %s", descriptor)
        } else {
            logger("Renbeza already logged in: %s", descriptor)
        }
    }
}
