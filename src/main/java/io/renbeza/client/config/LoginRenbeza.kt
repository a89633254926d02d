package io.renbeza.client.config

import io.renbeza.client.onAbort
import io.renbeza.client.onRequest
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.actions.enqueue
import io.renbeza.client.meta.dispatch.BlockingAction
import io.renbeza.client.meta.dispatch.invokeWithPayload
import kotlin.jvm.JvmStatic

/**
 * This action logs in at Renbeza. When credentials are needed, the `onCredentials` callback
 * method is invoked with the current [state][State] and a key.
 */
@Require(privileges = [Privileges.LOGIN])
interface LoginRenbeza : ConfigAction<Boolean>, ProcessingAction<Boolean>, LoginRenbezaOnCredentials {

    /**
     * The credentials state.
     */
    enum class State {

        ENTER_CREDENTIALS,

        INVALID_CREDENTIALS,

        INCOMPLETE,

        RENBEZA_LOCKED;

    }

    /**
     * Whether the login is forced; `false` by default.
     */
    val force: Boolean get() = false

    /**
     * This is redeclared here without a body, and each call overload supplies it.
     */
    override fun onCredentials(request: Request, state: State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>)

    /**
     * Calls the action via the specified manager.
     *
     * @param manager the manager
     *
     * @param onCredentials the handler supplying credentials, or the credentials themselves
     *
     * @param force whether the login is forced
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

        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN])
        fun call(
            manager: ConfigManager,
            onCredentials: LoginRenbezaOnCredentials,
            force: Boolean = false,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Boolean>
        ): Request {
            return object : BlockingAction<Boolean>(), LoginRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {

                override val force get() = force

                override fun onAbort(request: Request, isAborted: Boolean, reason: Failure?) {
                    callback.onAbort(request, isAborted, reason)
                }

                override fun onCredentials(request: Request, state: State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                    // The request's callback goes straight to the caller's handler, which answers
                    // through it.
                    onCredentials.onCredentials(request, state, key, callback)
                }

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // BlockingAction handles the failure first, and then the caller's callback
                    // receives it with a null result.
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: Boolean) {
                    callback(result, null)
                }

                override fun toString() = invokeWithPayload("LoginRenbeza.call", requestCode, "force: $force")

            }.run {
                manager.enqueue(requestCode, process, this)
            }
        }

        // This overload answers credential prompts from one fixed RenbezaCredentials value instead
        // of from a handler.
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN])
        fun call(
            manager: ConfigManager,
            credentials: RenbezaCredentials,
            force: Boolean = false,
            process: Boolean? = true,
            requestCode: Long? = null,
            callback: CallerCallback<Boolean>
        ): Request {
            // Unlike the handler overload, this object does not implement RequestHandlerOnAbort,
            // so aborts are not passed to ClientUtil.onAbort here.
            return object : BlockingAction<Boolean>(), LoginRenbeza, RequestHandlerOnRequest {

                // A non-empty unlock token also forces the login
                override val force: Boolean = force || credentials.unlockToken?.isNotEmpty() == true

                override fun onCredentials(request: Request, state: State, key: RenbezaKey, callback: Action.Callback<RenbezaCredentials>) {
                    // Fixed credentials are given only on an ENTER_CREDENTIALS prompt, and the
                    // same credentials again each time it recurs. Every other state fails the
                    // request.
                    if (state == State.ENTER_CREDENTIALS) {
                        callback(request, credentials)
                    } else {
                        // Each remaining state maps to a failure code: INVALID_CREDENTIALS gives
                        // 2000 and INCOMPLETE gives 2200. The else branch can only be reached for
                        // RENBEZA_LOCKED and gives 2100.
                        val code = when (state) {
                            State.INVALID_CREDENTIALS -> 2000
                            State.INCOMPLETE -> 2200
                            else -> 2100
                        }
                        // The state goes along with the code, so the failure records which state
                        // ended the login.
                        fail(callback, request, code, state)
                    }
                }

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<BlockingAction>.onFailure(manager, request, failure)
                    callback(null, failure)
                }

                override fun onRequest(request: Request) {
                    callback.onRequest(request)
                }

                override fun onSuccess(request: Request, result: Boolean) {
                    callback(result, null)
                }

                /**
                 * Only whether an unlock token is present is logged, never its value. `force`
                 * shows the derived value, including the unlock-token rule.
                 */
                override fun toString() = invokeWithPayload("LoginRenbeza.call", requestCode, "force: $force; unlock-token: ${credentials.unlockToken != null}")
            }.run {
                manager.enqueue(requestCode, process, this)
            }
        }

    }

}
