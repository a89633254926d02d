/*
 * Holds a tip amount and an optional employee reference, with equality over both fields.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Tip

class DefaultTip(
    override val amount: Amount,
    employeeReference: String?,
) : Tip {

    /**
     * Trims the reference; a blank one such as "  " becomes null.
     */
    override val employeeReference = employeeReference?.trim()?.ifBlank { null }

    override fun equals(other: Any?): Boolean {
        return other is DefaultTip && (other === this || amount == other.amount && employeeReference == other.employeeReference)
    }

    /**
     * Hashes only the amount, which equal tips always share.
     */
    override fun hashCode() = amount.hashCode()

    override fun toString() = "$amount"

}
