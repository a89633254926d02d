/*
 * A callback that accepts a nullable string and discards it with no effect.
 */
package com.veltevel

internal object IgnoreStringCallback : (String?) -> Unit {
    override fun invoke(value: String?) = Unit
}
