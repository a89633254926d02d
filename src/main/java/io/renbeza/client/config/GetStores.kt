package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges.CONFIG_ADMIN
import io.renbeza.client.Privileges.CONFIG_ADMIN_REMOTE
import io.renbeza.client.Request
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.CallbackListAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.onRequest

import kotlin.jvm.JvmStatic

/**
 * Unlike GetStore, this has no CONFIG-only path. Listing stores always requires an admin
 * privilege.
 */
@Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
interface GetStores : ConfigAction<List<Store>> {

    /**
     * A null query or linked value is left to the receiver, and Caller passes null when the caller
     * omits it.
     */
    val query: String? get() = null
    val linked: Boolean? get() = null

    companion object Caller : Action.Caller {

        /**
         * Returns the stores [Store]
         *
         * @param callback receiving the result or the failure
         */
        @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            callback: CallerCallback<List<Store>>
        ): Boolean = call(
            manager,
            null,
            null,
            null,
            callback
        )

        /**
         * Returns the stores [Store]
         *
         * @param query    (optional) query to filter the stores by
         * @param callback receiving the result or the failure
         */
        @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            query: String?,
            callback: CallerCallback<List<Store>>
        ): Boolean = call(
            manager,
            query,
            null,
            null,
            callback
        )

        /**
         * Returns the stores [Store]
         *
         * @param query    (optional) query to filter the stores by
         * @param linked   (optional) filter on whether the stores are linked
         * @param callback receiving the result or the failure
         */
        @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            query: String?,
            linked: Boolean?,
            callback: CallerCallback<List<Store>>
        ): Boolean = call(
            manager,
            query,
            linked,
            null,
            callback
        )

        /**
         * Returns the stores [Store]
         *
         * @param query       (optional) query to filter the stores by
         * @param linked      (optional) filter on whether the stores are linked
         * @param requestCode (optional) identifier to distinguish this request from others
         * @param callback    receiving the result or the failure
         */
        @Require(privileges = [CONFIG_ADMIN, CONFIG_ADMIN_REMOTE])
        @JvmStatic
        fun call(
            manager: ConfigManager,
            query: String? = null,
            linked: Boolean? = null,
            requestCode: Long? = null,
            callback: CallerCallback<List<Store>>
        ): Boolean = manager.enqueue(
            requestCode,
            object : CallbackListAction<Store>(callback), GetStores {
                // Each override captures its call argument, replacing the null default.
                override val query: String? = query
                override val linked: Boolean? = linked
                override fun onRequest(request: Request) {
                    // CallbackListAction handles the request first, and then the caller's
                    // onRequest hook runs.
                    super.onRequest(request)
                    callback.onRequest(request)
                }

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // Failure delivery is left to CallbackListAction, which was given the callback
                    // in its constructor.
                    super<CallbackListAction>.onFailure(manager, request, failure)
                }

                // At most one filter is shown, and query wins. For example, query "abc" with
                // linked true prints only "query: 'abc'".
                override fun toString() = invokeWithPayload("GetStores.call", requestCode, query?.let {
                    "query: '$query'"
                } ?: linked?.let { "linked: $it" })
            })
    }
}
