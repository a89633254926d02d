/*
 * Builds privilege expressions with infix and, or and xor, first lifting each single privilege
 * into a requirement. Empty or identical operands are skipped instead of nested. forPrivileges
 * folds its arguments with and, so no privileges give Unprivileged and one privilege gives just
 * its requirement. The object also lists the privileges a protocol version needs and makes
 * minimum-value matchers.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges
import io.renbeza.client.meta.bundle.protocol5
import io.renbeza.client.meta.bundle3.ProtocolVersion

object PrivilegeUtils {

    infix fun Privileges.and(b: Privileges) : PrivilegeExpression =
        CompositeCapability.CombineOp.AND.combine(wrap(this, false), wrap(b, false))

    infix fun Privileges.or(b: Privileges) : PrivilegeExpression =
        CompositeCapability.CombineOp.OR.combine(wrap(this, false), wrap(b, false))

    infix fun Privileges.xor(b: Privileges) : PrivilegeExpression =
        CompositeCapability.CombineOp.XOR.combine(wrap(this, false), wrap(b, false))

    infix fun Privileges.and(b: PrivilegeExpression) : PrivilegeExpression =
        CompositeCapability.CombineOp.AND.combine(wrap(this, false), wrap(b, false))

    infix fun Privileges.xor(b: PrivilegeExpression) : PrivilegeExpression =
        CompositeCapability.CombineOp.XOR.combine(wrap(this, false), wrap(b, false))

    fun wrap(privilege: PrivilegeExpression?, negate: Boolean = false) : PrivilegeExpression =
        when {
            privilege == null -> Unprivileged
            // With negate false a NegatedCapabilitySet is replaced by its inner expression; with
            // negate true it is returned as is instead of being wrapped again.
            privilege is NegatedCapabilitySet -> if (negate) privilege else privilege.inner
            else -> if (negate) NegatedCapabilitySet(privilege) else privilege
        }

    fun wrap(privilege: Privileges, negate: Boolean = false) : PrivilegeExpression =
        wrap(PrivilegeRequirement(privilege), negate)

    fun wrapNullable(privilege: Privileges?, negate: Boolean = false) : PrivilegeExpression? =
        privilege?.let { wrap(PrivilegeRequirement(privilege), negate) }

    fun CompositeCapability.CombineOp.combine(
        s2: PrivilegeExpression?, b: PrivilegeExpression?
    ) : PrivilegeExpression {
        return when {
            // A null or empty left side yields the right side, or Unprivileged when that is null
            // too. A null, empty or equal right side yields the left side, so a and a stays a.
            s2 == null || s2.size == 0 -> b ?: Unprivileged
            b != null && b.size != 0 && s2 != b -> CompositeCapability(this, s2, b)
            else -> s2
        }
    }

    infix fun PrivilegeExpression?.and(b: PrivilegeExpression?) : PrivilegeExpression =
        CompositeCapability.CombineOp.AND.combine(this, b)

    infix fun PrivilegeExpression?.or(b: PrivilegeExpression?) : PrivilegeExpression =
        CompositeCapability.CombineOp.OR.combine(this, b)

    infix fun PrivilegeExpression?.xor(b: PrivilegeExpression?) : PrivilegeExpression =
        CompositeCapability.CombineOp.XOR.combine(this, b)

    /** All of [privileges] are required. */
    fun forPrivileges(vararg privileges: Privileges): PrivilegeExpression =
        privileges.fold(null as PrivilegeExpression?) { all, privilege -> all and wrap(privilege) } ?: Unprivileged

    fun ProtocolVersion.privilegesFor(): List<Privileges> {
        return when {
            // protocol5 and later need only LOGIN; older versions also need CONFIG.
            this >= protocol5 -> listOf(Privileges.LOGIN)
            else -> listOf(Privileges.LOGIN, Privileges.CONFIG)
        }
    }

    /** A matcher accepting values of at least [min], or null for a null minimum. */
    internal fun <T : Comparable<T>> ofValue(min: T?): ValueMatcher<T>? = min?.let { m -> ValueMatcher { _, actual -> actual >= m } }

}
