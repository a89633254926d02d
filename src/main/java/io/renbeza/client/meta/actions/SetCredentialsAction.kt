package io.renbeza.client.meta.actions

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.bundle3.Envelope
import io.renbeza.client.meta.dispatch.ClientRequest
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.ResponseCallback

/**
 * Credential responses wait at most 60000 ms, which is 60 s.
 */
internal class SetCredentialsAction(
    setup: ClientRequest,
    callback: ResponseCallback<RenbezaCredentials>.(Request, Envelope, RenbezaCredentials?, Any?, Boolean) -> Int
) : ResponseCallback<RenbezaCredentials>(RenbezaCredentials::class.java, 210, true, 60000L, setup, callback), Action.Callback<RenbezaCredentials> {

    /**
     * o must be RenbezaCredentials or null, or the cast throws.
     */
    override fun applyTo(manager: RequestDispatcher<*>, o: Any?) = setCredentials(manager, o as RenbezaCredentials?)

    /**
     * manager must be a Compatibility. The value is handed to clobber even when it is null.
     */
    fun setCredentials(manager: RequestDispatcher<*>, value: RenbezaCredentials?) = (manager as Compatibility).clobber(value)

}
