/*
 * Login handler that adds an unlock secret to the credentials only when the request's readiness
 * reports it is locked. It also logs the lock state, any failure and the descriptor on success.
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
import io.renbeza.client.domain.plus

class LoginAndUnlock(
    private val logger: Logger,
    private val credentials: RenbezaCredentials,
    private val secret: CharArray
) : LoginRenbeza {
    override fun onCredentials(
        request: Request,
        state: LoginRenbeza.State,
        key: RenbezaKey,
        callback: Action.Callback<RenbezaCredentials>
    ) {
        // A null readiness counts as not locked in both checks, so only an explicit locked == true
        // changes the message and the credentials.
        val readiness = request.capabilities.readiness
        val t = if (readiness?.locked == true) "is locked" else "is not locked"
        logger("Renbeza %s, credentials state: %s", t, state)
        // When locked, the callback gets credentials + secret through the domain plus operator;
        // otherwise it gets the plain credentials.
        callback(request, if (readiness?.locked == true) credentials + secret else credentials)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        val s = request?.let { "Could not process unlock: $request -> %s" } ?: "Could not get request id for unlock: %s"
        // The format string already embeds the request, so its single %s takes the failure, logged
        // with the exception from asFailureException.
        logger(failure.asFailureException(request), s, failure)
    }

    override fun onSuccess(request: Request, result: Boolean) {
        logger("Renbeza login and unlocked: %s", request.capabilities.descriptor)
    }
}
