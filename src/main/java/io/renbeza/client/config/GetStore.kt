package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges.CONFIG
import io.renbeza.client.Privileges.CONFIG_ADMIN
import io.renbeza.client.Privileges.CONFIG_ADMIN_REMOTE
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.ifAvailable
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onRequest

import kotlin.jvm.JvmStatic

/**
 * Plain CONFIG is enough to read the store with no reference. Passing a storeReference also needs
 * CONFIG_ADMIN or CONFIG_ADMIN_REMOTE, as the parameter annotations show.
 */
@Require(privileges = [CONFIG, CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
interface GetStore : ConfigAction<Store> {

    /**
     * (Optional) A pre-set accessible method of identifying the store.
     */
    @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
    val storeReference: StoreReference<*>? get() = null

    /**
     * Only storeReference is overridden by the action built below, so this member always reads
     * null there.
     */
    @Deprecated(
        "As of 1.7.0, use storeReference",
        ReplaceWith("storeReference = acquirerStoreIdReferenceOf(acquirerStoreId)")
    )
    /**
     * The deprecated call converts this value into a storeReference before enqueueing.
     */
    val acquirerStoreId: String? get() = null

    @Deprecated(
        "As of 1.7.0, use storeReference",
        ReplaceWith("storeReference = storeIdReferenceOf(storeId)")
    )
    /**
     * This stays null on actions built by Caller, because the deprecated call converts storeId
     * into a storeReference.
     */
    val storeId: Long? get() = null

    /**
     * Every overload ends in the storeReference/requestCode call, which is the only one that
     * enqueues.
     */
    companion object Caller : Action.Caller {
        /**
         * Returns the [Store].
         *
         * @param callback receiving the result or the failure
         */
        @Require(privileges = [CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            callback: CallerCallback<Store>
        ): Boolean = call(
            manager,
            null,
            null,
            callback
        )

        /**
         * Returns the [Store].
         *
         * @param storeReference (optional) if set, must be either a StoreId (see [storeIdReferenceOf]) or
         *                      an AcquirerStoreId (see [acquirerStoreIdReferenceOf])
         * @param callback      receiving the result or the failure
         */
        @Require(privileges = [CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE]) storeReference: StoreReference<*>?,
            callback: CallerCallback<Store>
        ): Boolean = call(
            manager,
            storeReference,
            null,
            callback
        )

        /**
         * Returns the [Store].
         *
         * @param storeReference  (optional) if set, must be either a StoreId (see
         *                        [storeIdReferenceOf]) or an AcquirerStoreId (see
         *                        [acquirerStoreIdReferenceOf])
         * @param requestCode     (optional) identifier to distinguish this request from others
         * @param callback        receiving the result or the failure
         */
        @Require(privileges = [CONFIG])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE]) storeReference: StoreReference<*>? = null,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Boolean = manager.enqueue(
            requestCode,
            object : GetStore, RequestHandlerOnRequest {
                // This captures the caller's reference. A null value keeps the interface default,
                // so no reference is set.
                override val storeReference: StoreReference<*>? = storeReference

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    callback.invoke(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: Store) {
                    callback.invoke(result, null)
                }

                // A store-reference label is added only when a reference was given. Otherwise the
                // extra argument is null.
                override fun toString() = invokeWithPayload("GetStore.call", requestCode,
                        storeReference?.let { "store-reference: '${it.toString(true)}'" })
            })

        /**
         * Returns the [Store].
         *
         * @param acquirerStoreId (optional) if set, used as reference via [acquirerStoreIdReferenceOf]
         * @param storeId         (optional) used as reference via [storeIdReferenceOf] when no
         *                        acquirerStoreId is available
         * @param requestCode     (optional) identifier to distinguish this request from others
         * @param callback        receiving the result or the failure
         */
        @Require(privileges = [CONFIG])
        @Deprecated(
            "As of 1.7.0, use call(.., storeReference, ..)",
            ReplaceWith("storeReference = ")
        )
        /**
         * The acquirerStoreId takes precedence over storeId. For example, "A" with 5 gives
         * acquirerStoreIdReferenceOf("A"). A null acquirerStoreId with 5 gives
         * storeIdReferenceOf(5). When both are null, the reference is null.
         */
        @JvmStatic
        fun call(
            manager: ConfigManager,
            @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE]) acquirerStoreId: String? = null,
            @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE]) storeId: Long? = null,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Boolean = call(
            manager,
            acquirerStoreId.ifAvailable { acquirerStoreIdReferenceOf(it) } ?: storeId?.let { storeIdReferenceOf(it) },
            requestCode,
            callback
        )
    }
}
