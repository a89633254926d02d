package io.renbeza.client

import io.renbeza.client.domain.unmodifiableSetOf


/**
 * Iterating yields ids; a new text id must also be added to the set below or contains misses it.
 */
object LocalisedTextIds : Iterable<Int> {
    /**
     * Text id for confirming a changed tip amount.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_TIP = 120

    /**
     * Text id for confirming a changed surcharge amount.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_SURCHARGE = 110

    /**
     * Text id for confirming a changed loyalty amount.
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY = 100

    /**
     * Text id for confirming to store a card.
     */
    const val TEXT_CONFIRM_STORE_CARD = 200

    /**
     * PUBLICATION may run this initializer on several threads at once; the first set published
     * wins, which is harmless since every run builds the same set.
     */
    private val idsLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        unmodifiableSetOf(
            TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY,
            TEXT_CONFIRM_AMOUNT_CHANGE_SURCHARGE,
            TEXT_CONFIRM_AMOUNT_CHANGE_TIP,
            TEXT_CONFIRM_STORE_CARD,
        )
    }

    @JvmStatic
    val ids: Set<Int> get() = idsLazy.value

    /**
     * Enables `id in LocalisedTextIds`.
     */
    @JvmStatic
    operator fun contains(id: Int) = ids.contains(id)

    override fun iterator(): Iterator<Int> = ids.iterator()
}
