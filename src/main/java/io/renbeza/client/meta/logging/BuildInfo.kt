/*
 * Build constants; the object's string form is the version alone.
 */
package io.renbeza.client.meta.logging

internal object BuildInfo {
    @JvmStatic
    val timestamp = 1749812180226

    @JvmStatic
    val version = "0.81.1"

    override fun toString() = version
}
