/*
 * Does nothing when invoked; a stateless empty callback object used after loyalty.
 */
package com.veltevel

private object ProceedAfterLoyaltyEmptyCallback : () -> Unit {
                override fun invoke() {}
            }
