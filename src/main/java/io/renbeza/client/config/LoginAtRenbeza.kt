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
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * This action logs in at Renbeza. The request must remain in the background.
 */
@Require(privileges = [Privileges.LOGIN])
interface LoginAtRenbeza : ConfigAction<Boolean>, MustRemainInBackground<Boolean> {

    /**
     * Whether the login is forced; `false` by default.
     */
    val force: Boolean get() = false

    /**
     * Calls the action via the specified manager.
     *
     * @param manager the manager
     *
     * @param force whether the login is forced
     *
     * @param locale the app locale to set on the request options or `null`
     *
     * @param process passed on when sending the request; `true` by default
     *
     * @param requestCode the optional request code or `null`
     *
     * @param callback the callback receiving the result or the failure
     *
     * @return the pending request
     */
    companion object Caller : Action.Caller {

        /**
         * process defaults to true but can also be passed as null.
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN])
        fun call(
            manager: ConfigManager,
            force: Boolean = false,
            locale: Locale? = null,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Boolean>
        ): Request {
            return object : BlockingAction<Boolean>(), LoginAtRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {

                /**
                 * As in the other call helpers, `force` resolves to the call parameter rather than
                 * this property, so the getter does not recurse.
                 */
                override val force get() = force

                /**
                 * Aborts reach the caller's callback through ClientUtil.onAbort, together with the
                 * isAborted flag and the reason.
                 */
                override fun onAbort(request: Request, isAborted: Boolean, reason: Failure?) {
                    callback.onAbort(request, isAborted, reason)
                }

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // BlockingAction's own failure handling runs first, and only then does the
                    // caller's callback receive the failure with a null result.
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, info: Boolean) {
                    callback(info, null)
                }

                override fun toString() = invokeWithPayload("LoginAtRenbeza.call", requestCode)

            }.run {
                // The locale is set on the options only when non-null, and the request argument of
                // the options lambda is ignored. The Request that enqueue returns is handed back.
                manager.enqueue(requestCode, process, this) { _, options ->
                    locale?.also { options.appLocale = it }
                }
            }
        }

    }

}
