package io.renbeza.client.meta.format2

import io.renbeza.client.meta.state.MaskState

/**
 * The state of a transaction as a receipt's bindings and styles see it.
 */
enum class BatchStatus : MaskState {

    UNKNOWN,
    PROCESSING,
    COMPLETED,
    DECLINED,
    REJECTED,
    CANCELLED,
    FAILED,
    ;

    override val isNegated: Boolean get() = false

}
