package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.Store

/** The store [store] to be configured for the partner terminal [partnerTerminalId]. */
internal class ActionCarrier(
    val store: AcquirerTerminalBase,
    val partnerTerminalId: String,
) : AcquirerTerminalBase(), Store by store {

    override val defaulted: Boolean get() = store.defaulted

    override fun equals(other: Any?) = other is ActionCarrier && (this === other
            || store == other.store && partnerTerminalId == other.partnerTerminalId)

    override fun hashCode() = 31 * store.hashCode() + partnerTerminalId.hashCode()

    override fun toString() = "$store; partner-terminal-id: '$partnerTerminalId'"
}
