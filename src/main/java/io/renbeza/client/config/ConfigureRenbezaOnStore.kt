package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.domain.Store

/**
 * Callers implement this to pick among the offered stores and answer through the supplied
 * callback.
 */
fun interface ConfigureRenbezaOnStore : Action.AwaitingCallbackMethod {

    /**
     * Called by [ConfigureRenbeza] with the [stores] available for configuring the device.
     *
     * @param stores the stores to choose from.
     * @param callback used to tell which store to configure the device with.
     */
    fun onStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback)

}
