package io.renbeza.client.domain

import io.renbeza.client.Tier
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic

/**
 * A consumer tip for the transaction.
 */
@Suppress("DEPRECATION")
sealed class Tipping(
        val origin: Tier?,
        val employeeReference: String?,
) {

    /**
     * A null origin gives "OFF"; otherwise the tier's name plus "_OPTIONS", e.g. a tier named
     * LOCAL gives "LOCAL_OPTIONS".
     */
    val name: String = origin?.name?.plus("_OPTIONS") ?: "OFF"

    @Deprecated("As of 1.6.1, use origin", replaceWith = ReplaceWith("origin"))
    val tier: Tier? = origin

    /**
     * Only the name is printed, so instances of the same tier print the same.
     */
    override fun toString(): String = name

    /**
     * The first of() builds local options, the second remote options, and off() returns the single
     * TippingOff.
     */
    companion object Factory {

        /**
         * @param variant the tip variant
         * @param highTip the high end tip, to set the range of the tip, e.g. 100 for 0% to 100%. Default is 100 corresponding to 0% to 100%.
         * @param percentages the tip percentage options
         * @param employeeReference the employee carrying out the transaction
         * @return [TippingLocalOptions]
         */
        @JvmStatic
        @JvmOverloads
        fun of(variant: TippingVariant,
               highTip: Double = 100.0,
               percentages: List<Double>? = null,
               employeeReference: String? = null,
        ) = TippingLocalOptions(variant, highTip, percentages, employeeReference)

        /**
         * @param employeeReference the employee carrying out the transaction
         * @return [TippingRemoteOptions]
         */
        @JvmStatic
        fun of(employeeReference: String? = null) = TippingRemoteOptions(employeeReference)

        /**
         * @return [TippingOff]
         */
        @JvmStatic
        fun off() = TippingOff
    }
}
