/*
 * Queues a remote store configuration on a ConfigManager and reports the outcome through a single
 * CallerCallback. The companion's call builds an anonymous BlockingAction that also implements
 * ConfigureAtRenbeza and the request and abort handler interfaces. It then hands that action to
 * enqueue, together with the request code, the process flag and an options block. Success,
 * failure, request and abort events on the action are each relayed to the callback.
 */
package io.renbeza.client.config

import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import java.util.Locale
import kotlin.jvm.JvmStatic

/** Config action that configures the store at Renbeza; the resulting [Store] is passed to the callback. */
@Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
public interface ConfigureAtRenbeza : ConfigAction<Store>, MustRemainInBackground<Store> {

    /**
     * The action built in call does not override this, so it stays null there.
     */
    val query: String? get() = null

    public companion object Caller : Action.Caller {
        /**
         * Lets Java callers invoke call statically on the interface's companion, with overloads
         * that leave out the defaulted arguments.
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        public fun call(
            manager: ConfigManager,
            locale: Locale? = null,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request {
            // The options block sets appLocale only for a non-null locale and leaves the option
            // untouched otherwise.
            return manager.enqueue(
                requestCode = requestCode,
                process = process,
                options = { given, opt ->
                    if (locale != null) opt.appLocale = locale
                },
                action = object : BlockingAction<Store>(),
                    ConfigureAtRenbeza,
                    RequestHandlerOnRequest,
                    RequestHandlerOnAbort {

                    override fun onSuccess(request: Request, result: Store) {
                        callback(result, null)
                    }

                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        // The base failure handling runs first, so the callback sees the failure
                        // only after it.
                        super<BlockingAction>.onFailure(manager, request, failure)
                        callback(null, failure)
                    }

                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
                        callback.onAbort(request, aborted, failure)
                    }

                    override fun toString(): String {
                        // The label combines the call name with requestCode, which may be null.
                        return invokeWithPayload("ConfigureAtRenbeza.call", requestCode)
                    }
                }
            )
        }
    }
}
