/*
 * Fetches the Capabilities of the configured device through an action object passed to
 * manager.submit. Every outcome goes to the one CallerCallback: onRequest passes the request on,
 * success sends the result with a null failure, and failure sends a null result with the failure.
 * The caller gets back submit's Boolean, not a Request.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.submit
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onRequest
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Requires only the CONFIG privilege, whereas ConfigureRenbeza requires CONFIG_ADMIN.
 */
@Require(privileges = [Privileges.CONFIG])
interface GetCapabilities : ConfigAction<Capabilities> {

    // -----------------------------------------------------------------------------------------------------------------

    companion object Caller : Action.Caller {

        /**
         * To get the [Capabilities] of the configured device.
         *
         * @param callback notified with the [Capabilities], or with the failure.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        @JvmOverloads
        fun call(
            manager: ConfigManager,
            requestCode: Long? = null,
            callback: CallerCallback<Capabilities>
        ): Boolean {
            // Unlike ConfigureRenbeza, which uses enqueue with a process flag and returns a
            // Request, this uses submit and takes no process argument.
            return manager.submit(requestCode, object : GetCapabilities,
                    RequestHandlerOnRequest {

                // Unlike ConfigureRenbeza, a failure goes straight to the caller without calling
                // super.onFailure.
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
                        callback.invoke(null, failure)

                override fun onRequest(request: Request) =
                        callback.onRequest(request)

                // Exactly one of the two callback arguments is non-null, here the result.
                override fun onSuccess(request: Request, result: Capabilities) =
                        callback.invoke(result, null)

                // Describes the request by its name and requestCode only, since it has no other
                // inputs to show.
                override fun toString(): String {
                    return invokeWithPayload("GetCapabilities.call", requestCode)
                }
            })
        }

    }

}
