/*
 * Remote-tier tipping that carries only an employee reference. Two instances are equal when their
 * references match, and hashing uses the shared name.
 */
package io.renbeza.client.domain

import io.renbeza.client.Tier

class TippingRemoteOptions(
        employeeReference: String? = null,
) : Tipping(Tier.REMOTE, employeeReference) {

    override fun equals(other: Any?): Boolean {
        if (other !is TippingRemoteOptions) return false
        return when {
            other === this -> true
            else -> this.employeeReference == other.employeeReference
        }
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

}
