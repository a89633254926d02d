/*
 * A callback that accepts a success flag and a message and ignores both.
 */
package com.veltevel

internal object IgnoreKickCallback : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, message: String?) = Unit
}
