/*
 * Handles a runtime request whose result is a list of strings, built on ListActionBase, and passes
 * failures to the delegate.
 */
package io.renbeza.client.meta.actions

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.meta.dispatch.ListActionBase

internal class GetRuntimeAction(
    delegate: ActionDelegate
) : ListActionBase<String>(delegate), GetRuntime {

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
            delegate.callOnFailure(manager, request, failure)

}
