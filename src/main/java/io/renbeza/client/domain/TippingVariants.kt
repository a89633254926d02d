package io.renbeza.client.domain

/**
 * The [TippingVariant]s.
 *
 * @property TOTAL_BEFORE_TAP tip shown as and adjusted for total before the card is tapped
 * @property TOTAL_AFTER_TAP  tip shown as and adjusted for total after the card is tapped
 * @property TIP_BEFORE_TAP   tip amount shown before the card is tapped
 * @property TIP_AFTER_TAP    tip amount shown after the card is tapped
 */
enum class TippingVariants(
        override val total: Boolean,
        override val beforeTap: Boolean,
) : TippingVariant {

    /**
     * Arguments are total first, then beforeTap.
     */
    TOTAL_BEFORE_TAP(true, true),
    TOTAL_AFTER_TAP(true, false),
    TIP_BEFORE_TAP(false, true),
    TIP_AFTER_TAP(false, false),
    ;

    /**
     * This is a mutable flag on a shared enum constant. Setting it changes it for every user of
     * that constant.
     */
    override var unknown: Boolean = false

}
