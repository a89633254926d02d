package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges.CONFIG
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onRequest

import kotlin.jvm.JvmStatic

/**
 * Returns a list of runtime information.
 */
@Require(privileges = [CONFIG])
fun interface GetRuntime : ConfigAction<List<String>> {

    /**
     * Shorter overloads delegate here with a null requestCode, so every call ends in one enqueue.
     */
    companion object Caller : Action.Caller {
        /**
         * Returns a list of runtime information.
         *
         * @param callback receiving the result or the failure
         *
         * @return true if the request was enqueued
         */
        @Require(privileges = [CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            callback: CallerCallback<List<String>>
        ): Boolean = call(
            manager,
            null,
            callback
        )

        /**
         * Returns a list of runtime information.
         *
         * @param requestCode (optional) identifier to distinguish this request from others
         * @param callback    receiving the result or the failure
         *
         * @return true if the request was enqueued
         */
        @Require(privileges = [CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            requestCode: Long? = null,
            callback: CallerCallback<List<String>>
        ): Boolean = manager.enqueue(
            requestCode,
            object : GetRuntime, RequestHandlerOnRequest {
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // Failure arrives with a null result, so the callback sees exactly one
                    // non-null argument.
                    callback.invoke(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: List<String>) {
                    // Success arrives with a null failure, which mirrors onFailure.
                    callback.invoke(result, null)
                }

                // Used when the enqueued action is printed, so the call name and requestCode
                // appear in that output.
                override fun toString() = invokeWithPayload("GetRuntime.call", requestCode)
            })
    }
}
