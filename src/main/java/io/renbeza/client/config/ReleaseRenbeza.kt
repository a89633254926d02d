/*
 * Declares a config-admin action that yields Capabilities, plus static entry points that enqueue
 * it. Every overload funnels into the four-argument call. That call builds an anonymous
 * BlockingAction implementing this interface and passes it to the manager's enqueue, along with
 * the request code and process flag. The anonymous action relays the request to the caller's
 * onRequest hook. It reports a success as (result, null) and a failure as (null, failure).
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onRequest

@Require(Privileges.CONFIG_ADMIN)
interface ReleaseRenbeza : ConfigAction<Capabilities>, ProcessingAction<Capabilities> {

    companion object Caller : Action.Caller {

        /**
         * Defaults process to true and requestCode to null.
         */
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(manager: ConfigManager, callback: CallerCallback<Capabilities>): Request =
            call(manager, true, null, callback)

        /**
         * Leaves requestCode null; a null process is passed on as is.
         */
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(manager: ConfigManager, process: Boolean?, callback: CallerCallback<Capabilities>): Request =
            call(manager, process, null, callback)

        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(manager: ConfigManager, process: Boolean?, requestCode: Long?, callback: CallerCallback<Capabilities>): Request =
            manager.enqueue(requestCode, process, object : BlockingAction<Capabilities>(), ReleaseRenbeza, RequestHandlerOnRequest {

                override fun onRequest(request: Request) = callback.onRequest(request)

                override fun onSuccess(request: Request, result: Capabilities) {
                    callback(result, null)
                }

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // BlockingAction's own failure handling runs before the caller receives the
                    // failure.
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback(null, failure)
                }

                // Renders as the call name with the request code as payload.
                override fun toString() = invokeWithPayload("ReleaseRenbeza.call", requestCode)

            })

    }

}
