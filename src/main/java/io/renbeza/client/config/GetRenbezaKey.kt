package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges.CONFIG
import io.renbeza.client.Privileges.LOGIN
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onRequest

import kotlin.jvm.JvmStatic

/**
 * Obtain a [RenbezaKey] of a given [RenbezaKeyType].
 */
@Require(privileges = [LOGIN, CONFIG])
interface GetRenbezaKey : ConfigAction<RenbezaKey> {

    /**
     * The [RenbezaKeyType] of the requested key
     */
    val type: RenbezaKeyType
        get() = RenbezaKeyTypes.PASSWORD

    /**
     * Every overload ends in the last call; an omitted type becomes RenbezaKeyTypes.PASSWORD and
     * an omitted requestCode becomes null.
     */
    companion object Caller : Action.Caller {
        /**
         * Obtain a [RenbezaKey] of type [RenbezaKeyTypes.PASSWORD].
         *
         * @param callback receiving the result or the failure
         *
         * @return true if the request was enqueued
         */
        @Require(privileges = [LOGIN, CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            callback: CallerCallback<RenbezaKey>
        ): Boolean = call(
            manager,
            RenbezaKeyTypes.PASSWORD,
            null,
            callback
        )

        /**
         * Obtain a [RenbezaKey] of the given [RenbezaKeyType].
         *
         * @param type     the [RenbezaKeyType] used to suggest which type of key should be used
         * @param callback receiving the result or the failure
         *
         * @return true if the request was enqueued
         */
        @Require(privileges = [LOGIN, CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            type: RenbezaKeyType,
            callback: CallerCallback<RenbezaKey>
        ): Boolean = call(
            manager,
            type,
            null,
            callback
        )

        /**
         * Obtain a [RenbezaKey] of the given [RenbezaKeyType].
         *
         * @param type        the [RenbezaKeyType] used to suggest which type of key should be used
         * @param requestCode (optional) identifier to distinguish this request from others
         * @param callback    receiving the result or the failure
         *
         * @return true if the request was enqueued
         */
        @Require(privileges = [LOGIN, CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD,
            requestCode: Long? = null,
            callback: CallerCallback<RenbezaKey>
        ): Boolean = manager.enqueue(
            requestCode,
            object : GetRenbezaKey, RequestHandlerOnRequest {
                // This replaces the interface default. Without it, the action would always report
                // PASSWORD, whatever type the caller passed.
                override val type: RenbezaKeyType = type

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // The callback gets a null result together with the failure, so exactly one of
                    // its arguments is non-null.
                    callback.invoke(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: RenbezaKey) {
                    // The callback gets a null failure together with the result.
                    callback.invoke(result, null)
                }

                // The requested type is added to the call string, so two calls that differ only by
                // key type print differently.
                override fun toString() = invokeWithPayload("GetRenbezaKey.call", requestCode, "type: $type")
            })
    }
}
