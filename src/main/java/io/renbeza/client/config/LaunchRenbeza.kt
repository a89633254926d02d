package io.renbeza.client.config

import io.renbeza.client.onRequest
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.invokeWithPayload
import io.renbeza.client.meta.dispatch.cast
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * This action launches Renbeza.
 */
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
interface LaunchRenbeza : ConfigAction<Boolean> {

    /**
     * Optional action name given when calling this action.
     *
     * @return an optional action name
     */
    val action: String? get() = null

    /**
     * Calls the action via the specified manager.
     *
     * @param manager the manager
     *
     * @param locale the app locale to set on the request options or `null`
     *
     * @param action the optional action name or `null`
     *
     * @param posData optional POS specific data to set on the request options
     *
     * @param requestCode the optional request code or `null`
     *
     * @param callback the callback receiving the result or the failure
     */
    companion object Caller : Action.Caller {

        /**
         * Returns the Boolean that enqueue returns for this action.
         */
        @JvmStatic
        @JvmOverloads
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        fun call(
            manager: ConfigManager,
            locale: Locale? = null,
            action: String? = null,
            posData: PersistableBundle? = null,
            requestCode: Long? = null,
            callback: CallerCallback<Boolean>,
        ): Boolean {
            return run {
                object : LaunchRenbeza, RequestHandlerOnRequest {

                    /**
                     * `action` here is the call parameter: in Kotlin a parameter outranks the
                     * member in name lookup, so the getter does not call itself.
                     */
                    override val action get() = action

                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        callback(null, failure)
                    }

                    override fun onRequest(request: Request) {
                        callback.onRequest(request)
                    }

                    override fun onSuccess(request: Request, result: Boolean) {
                        callback(result, null)
                    }

                    /**
                     * The action name is appended only when non-null, since `takeIf` yields null
                     * otherwise.
                     */
                    override fun toString() = invokeWithPayload("LaunchRenbeza.call", requestCode, "action: '$action'".takeIf { action != null })

                }
            }.run {
                // Locale and POS data are applied when the request options are built; this options
                // handler goes to enqueue together with the action object.
                RequestHandlerOnRequestOptions { request, options ->
                    applyOptions(locale, posData, request, options)
                }.let { handler ->
                    cast(manager).enqueue(this, requestCode, handler)
                }
            }
        }

        /**
         * Only non-null values are set, so a null locale or null posData leaves the existing
         * options untouched.
         */
        internal fun applyOptions(locale: Locale?, posData: PersistableBundle?, request: Request?, options: RequestOptions) {
            options.run {
                locale?.also { appLocale = it }
                posData?.also { this.posData = it }
            }
        }

    }

}
