/*
 * Holds a trimmed package name and an optional trimmed variant, joined into one name that alone
 * decides equality, hashing and string form.
 */
package io.renbeza.client.meta.bundle2

import io.renbeza.client.meta.util.Named

/**
 * Represents a remote package name and its variant part.
 */
class RemotePackage(
    packageName: String,
    variant: String? = null
) : Named {

    init {
        require(packageName.isNotBlank())
    }

    val packageName: String = packageName.trim()

    val variant: String = variant?.trim() ?: ""

    /**
     * For example, package " a.b " with variant "x" gives "a.b.x", and a blank variant gives just
     * "a.b".
     */
    override val name: String = this.packageName + if (this.variant.isNotBlank()) ".${this.variant}" else ""

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RemotePackage) return false
        return name == other.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String =
        name

}
