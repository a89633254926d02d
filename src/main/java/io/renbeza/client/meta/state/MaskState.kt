package io.renbeza.client.meta.state

import io.renbeza.client.meta.format3.StyleSet

/**
 * A style state that masks segments of a receipt by the transaction's state; kept apart from the
 * other states of a style set.
 */
interface MaskState : StyleSet.State
