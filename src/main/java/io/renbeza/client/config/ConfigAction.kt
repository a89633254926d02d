/*
 * Narrows Action to configuration work, leaving success handling to implementers while failure
 * handling falls back to the inherited Action behaviour.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request

/**
 * An [Action] specific to the [ConfigManager].
 *
 * @see ConfigManager
 */
interface ConfigAction<R : Any> : Action<R> {
    /**
     * Redeclared without a body, so every ConfigAction implementer must supply its own onSuccess.
     */
    override fun onSuccess(request: Request, result: R)
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        super.onFailure(manager, request, failure)
    }
}
