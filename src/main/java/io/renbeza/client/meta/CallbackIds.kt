/*
 * Assigns fixed integer ids to callback kinds and gathers all of them into one read-only set,
 * built on first use, which the object exposes for membership tests and iteration. The ids are not
 * consecutive, so test membership with contains rather than with numeric ranges.
 */
package io.renbeza.client.meta

import io.renbeza.client.domain.unmodifiableSetOf

object CallbackIds: Iterable<Int> {

    const val CALLBACK_ON_SUCCESS: Int = 100
    const val CALLBACK_ON_FAILURE: Int = 110

    const val CALLBACK_ON_CONNECT: Int = 20
    const val CALLBACK_ON_DISPOSE: Int = 30
    const val CALLBACK_ON_CAPABILITIES: Int = 25

    const val CALLBACK_ON_CREDENTIALS: Int = 210
    const val CALLBACK_ON_STORE: Int = 220
    const val CALLBACK_ON_AMOUNT: Int = 200
    const val CALLBACK_REQUEST_FOR: Int = 10
    const val CALLBACK_ON_TARGETS: Int = 5
    const val CALLBACK_ON_REQUEST: Int = 300
    const val CALLBACK_ON_REQUEST_OPTIONS: Int = 310
    const val CALLBACK_ON_ABORT: Int = 320
    const val CALLBACK_ON_CARD_DATA: Int = 335
    const val CALLBACK_ON_PROCESSING: Int = 330
    const val CALLBACK_ON_COMPLETE: Int = 340
    const val CALLBACK_ON_RESULT: Int = 345
    const val CALLBACK_ON_FINAL: Int = 350

    /**
     * In PUBLICATION mode, racing threads may each run this builder, but only the first set is
     * kept. A new constant must also be added here, or contains returns false for it.
     */
    private val idsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { unmodifiableSetOf(
        CALLBACK_ON_TARGETS,
        CALLBACK_REQUEST_FOR,
        CALLBACK_ON_CONNECT,
        CALLBACK_ON_CAPABILITIES,
        CALLBACK_ON_DISPOSE,
        CALLBACK_ON_SUCCESS,
        CALLBACK_ON_FAILURE,
        CALLBACK_ON_AMOUNT,
        CALLBACK_ON_CREDENTIALS,
        CALLBACK_ON_STORE,
        CALLBACK_ON_REQUEST,
        CALLBACK_ON_REQUEST_OPTIONS,
        CALLBACK_ON_ABORT,
        CALLBACK_ON_CARD_DATA,
        CALLBACK_ON_PROCESSING,
        CALLBACK_ON_COMPLETE,
        CALLBACK_ON_RESULT,
        CALLBACK_ON_FINAL,
    ) }

    @JvmStatic
    val ids: Set<Int> get() = idsLazy.value

    @JvmStatic
    fun contains(id: Int): Boolean = id in ids

    override fun iterator(): Iterator<Int> = ids.iterator()

}
