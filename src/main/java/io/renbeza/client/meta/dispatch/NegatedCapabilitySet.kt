/*
 * Inverts a wrapped privilege expression, so accepts returns the negation of inner.accepts.
 * Equality, hashing, size and text all defer to inner.
 */
package io.renbeza.client.meta.dispatch

/**
 * Privilege expression that accepts exactly the capabilities [inner] rejects.
 */
class NegatedCapabilitySet(val inner: PrivilegeExpression) : PrivilegeExpression {

    override fun accepts(capabilities: RenbezaCapabilities): Boolean = !inner.accepts(capabilities)

    override fun equals(other: Any?): Boolean {
        return when {
            other !is NegatedCapabilitySet -> false
            other === this -> true
            else -> inner == other.inner
        }
    }

    /**
     * Hashing inner alone fits equals, which compares only inner.
     */
    override fun hashCode() = inner.hashCode()

    override val size: Int
        get() = inner.size

    override fun toString() = "!$inner"
}
