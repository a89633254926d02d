package io.renbeza.client.config

import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.domain.RenbezaCredentials

/**
 * Manages merchant configuration by processing [ConfigAction]s.
 *
 * Use [requestFor] to request an action, or [Caller.call] to request it and
 * process it in one go.
 */
interface ConfigManager : Manager<ConfigAction<*>> {

    fun clobber(credentials: RenbezaCredentials): RenbezaCredentials

    override fun process(request: Request): Boolean

    fun requestFor(action: ConfigAction<*>, requestCode: Long?, callback: RequestHandlerOnRequest): Boolean

    /**
     * call passes processCreated as the RequestHandlerOnRequest, so a request is processed as soon
     * as requestFor hands it over.
     */
    companion object Caller {
        /** Processes [request] if it has only just been created. */
        fun processCreated(request: Request) {
            // Only a CREATED request is processed, so a request that has already moved on is not
            // started a second time.
            if (request.state == RequestState.CREATED) {
                request.process()
            }
        }

        /** Requests [action] and processes the created request right away. */
        @JvmStatic
        fun <A> ConfigManager.call(action: A, requestCode: Long? = null): Boolean where A : ConfigAction<*>, A : RequestHandler =
            requestFor(action, requestCode, ::processCreated)
    }
}
