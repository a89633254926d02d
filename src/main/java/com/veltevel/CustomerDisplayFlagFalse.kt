/*
 * Zero-argument predicate object that always returns false.
 */
package com.veltevel

private object CustomerDisplayFlagFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
