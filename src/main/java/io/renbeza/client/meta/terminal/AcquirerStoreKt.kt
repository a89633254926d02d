package io.renbeza.client.meta.terminal

import io.renbeza.client.ifAvailable
import io.renbeza.client.domain.Store

/** Wraps this terminal for the given partner terminal, if available and not already wrapped. */
internal fun AcquirerTerminalBase.withPartnerTerminal(partnerTerminalId: String?): AcquirerTerminalBase {
    // An ActionCarrier is returned as is, so a terminal is never wrapped twice; an unavailable
    // partner terminal id also returns this unchanged.
    return when (this) {
        is ActionCarrier -> this
        else -> partnerTerminalId.ifAvailable { ActionCarrier(this, it) } ?: this
    }
}

/** Returns true if the acquirer store id of the store equals its id as a string. */
internal fun Store.isDefaultAcquirerStore() = "$id" == acquirerStoreId

/** Returns true if the acquirer store id of the store equals its id as a string. */
internal fun DefaultAcquirerStore.isDefaultAcquirerStore() = "$id" == acquirerStoreId
