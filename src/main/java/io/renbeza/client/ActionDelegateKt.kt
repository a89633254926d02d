/*
 * Bit constants for ActionDelegate's invalid mask, where ARGn equals argFlag(n - 1) and
 * DELEGATE_CTOR is bit 0, plus fail, which throws AbstractMethodError with the message
 * !prefix:callbackId.
 */
@file:JvmName("ActionDelegateKt")

package io.renbeza.client

// args
internal const val ARG1 = 1.shl(1)
internal const val ARG2 = 1.shl(2)
internal const val ARG3 = 1.shl(3)
internal const val ARG4 = 1.shl(4)
internal const val ARG5 = 1.shl(5)
internal const val ARG6 = 1.shl(6)
internal const val NONE = 0 // nothing invalid

internal const val DELEGATE_CTOR = 1.shl(0)

internal const val XAMARIN = "Xamarin"

internal const val MAUI = "Maui"

// thrown by callback methods that were not implemented
internal fun fail(callbackId: Int, prefix: String = "d"): Nothing = throw AbstractMethodError("!$prefix:$callbackId")
