package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import io.renbeza.client.supportedAction
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * An action for configuring a merchant device, linking it to an existing [Store]. The action can either call back
 * with a list of available stores, see [ConfigureRenbezaOnStore.onStore], or link the device to a specific store
 * straight away.
 */
@Require(privileges = [Privileges.CONFIG_ADMIN])
interface ConfigureRenbeza : ConfigAction<Store>,
                             ProcessingAction<Store>,
                             ConfigureRenbezaOnStore
{

    // Defaults to null. Each caller object below overrides it with the query argument, a string
    // store reference, or the store's acquirer store id.
    val query: String?
        get() = null

    // Redeclared without a body, so every implementation must decide how the offered stores are
    // answered: forward them to a handler, or reply with a fixed store.
    override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback)

    // -----------------------------------------------------------------------------------------------------------------

    companion object Caller : Action.Caller {

        /**
         * To configure a device for an existing [Store], chosen by [onStore] from the stores offered by the action.
         *
         * @param onStore called with the available stores, see [ConfigureRenbezaOnStore.onStore].
         * @param query the query used to select the existing [Store], if any.
         * @param process whether the request shall be acted upon immediately, default is `true`.
         * @param callback notified with the configured [Store], or with the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic
        @JvmOverloads
        fun call(
            manager: ConfigManager,
            onStore: ConfigureRenbezaOnStore,
            query: String? = null,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request {
            // Enqueued so the caller gets the Request back; process controls whether it is acted
            // upon immediately.
            return manager.enqueue(requestCode, process, object :
                    BlockingAction<Store>(),
                    ConfigureRenbeza,
                    RequestHandlerOnRequest
            {

                // Shadows the interface default with the caller's argument, which may itself be
                // null.
                override val query: String? = query

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // The base action handles the failure first, then the caller is told with a
                    // null store.
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }

                override fun onRequest(request: Request) =
                        callback.onRequest(request)

                // The parameter named callback shadows the outer CallerCallback, so the store
                // choice goes back through the action, not to the caller.
                override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) =
                        onStore.onStore(request, stores, callback)

                override fun onSuccess(request: Request, result: Store) {
                    callback.invoke(result, null)
                }

                // The query is part of the payload only when it is non-null.
                override fun toString(): String =
                        invokeWithPayload(
                            "ConfigureRenbeza.call", requestCode, this.query?.let { "query: '$it'" })
            })
        }

        /**
         * To configure a device for the existing [Store] referred to by [storeReference].
         *
         * @param storeReference refers to an existing [Store].
         * @param partnerTerminalId identifier of the terminal, if any.
         * @param process whether the request shall be acted upon immediately, default is `true`.
         * @param callback notified with the configured [Store], or with the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic
        @JvmOverloads
        fun call(
            manager: ConfigManager,
            storeReference: StoreReference<*>,
            partnerTerminalId: String? = null,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request {
            // Only this overload also implements RequestHandlerOnAbort, so aborts reach the
            // caller's callback here.
            return manager.enqueue(requestCode, process, object :
                    BlockingAction<Store>(),
                    ConfigureRenbeza,
                    RequestHandlerOnRequest,
                    RequestHandlerOnAbort
            {

                // Only a reference holding a String becomes the query; any other reference type
                // leaves it null.
                override val query: String? = storeReference.reference as? String

                override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) =
                        callback.onAbort(request, aborted, failure)

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }

                override fun onRequest(request: Request) =
                        callback.onRequest(request)

                // The offered stores are ignored; the answer is always the given reference and
                // terminal id.
                override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                    callback.invoke(request, storeReference, partnerTerminalId)
                }

                override fun onSuccess(request: Request, result: Store) {
                    callback.invoke(result, null)
                }

                // The partner terminal id appears in the payload only when it is non-null.
                override fun toString(): String =
                        invokeWithPayload(
                            "ConfigureRenbeza.call",
                            requestCode,
                            "store-reference: '${storeReference.toString(true)}'${if (partnerTerminalId == null) "" else "; partner-terminal-id: '$partnerTerminalId'"}")
            })
        }

        /**
         * To configure a device for the given existing [store].
         *
         * @param store to configure the device with.
         * @param partnerTerminalId identifier of the terminal, if any.
         * @param process whether the request shall be acted upon immediately, default is `true`.
         * @param callback notified with the configured [Store], or with the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic
        @JvmOverloads
        fun call(
            manager: ConfigManager,
            store: Store,
            partnerTerminalId: String? = null,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request {
            return manager.enqueue(requestCode, process, object :
                    BlockingAction<Store>(),
                    ConfigureRenbeza,
                    RequestHandlerOnRequest
            {

                // The store's acquirer store id is used as the query.
                override val query: String? = store.acquirerStoreId

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }

                // Only this overload adjusts the compatibility, and it does so before the request
                // is handed to the caller.
                override fun onRequest(request: Request) {
                    // Anything short of full support is downgraded to partial compatibility
                    if (request.supportedAction() != ClientCompatibility.FULL)
                        request.options?.compatibility = ClientCompatibility.PARTIAL
                    callback.onRequest(request)
                }

                override fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
                    // The offered stores are ignored; the answer is always the given store and
                    // terminal id.
                    callback.invoke(request, store, partnerTerminalId)
                }

                override fun onSuccess(request: Request, result: Store) {
                    callback.invoke(result, null)
                }

                override fun toString(): String =
                    invokeWithPayload(
                        "ConfigureRenbeza.call",
                        requestCode,
                        "store: $store${if (partnerTerminalId == null) "" else "; partner-terminal-id: '$partnerTerminalId'"}")
            })
        }

        /**
         * To configure a device for the existing [Store] with the given [acquirerStoreId].
         *
         * @param acquirerStoreId the acquirer identifier of the store.
         * @param process whether the request shall be acted upon immediately, default is `true`.
         * @param callback notified with the configured [Store], or with the failure.
         */
        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @Deprecated("As of 1.7.0, use call(.., storeReference, ..)", ReplaceWith("call(manager, acquirerStoreIdReferenceOf(acquirerStoreId), null, process, requestCode, callback"))
        @JvmStatic
        @JvmOverloads
        fun call(
                manager: ConfigManager,
                acquirerStoreId: String,
                process: Boolean? = true,
                requestCode: Long? = null,
                callback: CallerCallback<Store>
        ): Request =
            call(manager, acquirerStoreIdReferenceOf(acquirerStoreId), null, process, requestCode, callback)
    }

}
