/*
 * Local-tier tipping options with a variant, a high tip bound, optional percentages and an
 * employee reference. Equality compares all four, and percentages are normalized once, at
 * construction.
 */
package io.renbeza.client.domain

import io.renbeza.client.Tier
import java.util.Collections

class TippingLocalOptions @JvmOverloads constructor(
        val variant: TippingVariant,
        val highTip: Double = 100.0,
        percentages: List<Double>? = null,
        employeeReference: String? = null,
) : Tipping(Tier.LOCAL, employeeReference) {

    /**
     * Converting to a sorted set drops duplicates and orders values ascending, so [15.0, 10.0,
     * 15.0] becomes a read-only [10.0, 15.0]; null stays null.
     */
    val percentages: List<Double>? = percentages?.toSortedSet()?.toList()?.let { Collections.unmodifiableList(it) }

    override fun equals(other: Any?): Boolean {
        if (other !is TippingLocalOptions) return false
        return when {
            other === this -> true
            else -> this.variant == other.variant
                    && this.highTip == other.highTip
                    && this.percentages == other.percentages
                    && this.employeeReference == other.employeeReference
        }
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        // Leaves out the percentages segment when they are null.
        return "$name:[$variant; $highTip${percentages?.let { "; $it" } ?: ""}]"
    }

}
