/*
 * Receives RenbezaCredentials as an Action.Callback over ResponseCallback, built on the given
 * ClientRequest and callback. Any credentials value the callback discards is passed to the
 * manager's clobber.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.ResponseCallback

internal class SetCredentialsAction(
    setup: ClientRequest,
    callback: ResponseCallback<RenbezaCredentials>.(Request, Envelope?, RenbezaCredentials?, Any?, Boolean) -> Int
) : ResponseCallback<RenbezaCredentials>(RenbezaCredentials::class.java, 210, true, 60000L, setup, callback), Action.Callback<RenbezaCredentials> {

    /**
     * Credentials given but not sent are clobbered when the callback lets go of them.
     */
    override fun onValueDiscarded(manager: RequestDispatcher<*>, value: RenbezaCredentials) {
        // setCredentials casts the dispatcher to ConfigManager without a check, so any other
        // dispatcher type throws ClassCastException here.
        setCredentials(manager, value)
    }

    /**
     * manager must be a ConfigManager.
     */
    fun setCredentials(manager: RequestDispatcher<*>, value: RenbezaCredentials) = (manager as ConfigManager).clobber(value)

}
