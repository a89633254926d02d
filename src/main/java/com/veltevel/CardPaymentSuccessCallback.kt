/*
 * Holds a card payment success callback that does nothing when invoked.
 */
package com.veltevel

private val cardPaymentSuccessCallback: () -> Unit = {}
