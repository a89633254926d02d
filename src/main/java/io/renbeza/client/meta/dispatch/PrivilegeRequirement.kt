/*
 * A privilege expression of exactly one privilege, accepted when the given capabilities contain
 * it. Equality, hash code and text all come from that one privilege.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges

public class PrivilegeRequirement(public val privilege: Privileges) : PrivilegeExpression {

    public override val size: Int = 1

    public override fun accepts(capabilities: RenbezaCapabilities): Boolean = privilege in capabilities

    public override fun equals(other: Any?): Boolean {
        return other is PrivilegeRequirement && (other === this || privilege == other.privilege)
    }

    public override fun hashCode(): Int {
        return privilege.hashCode()
    }

    public override fun toString(): String = privilege.toString()

}
