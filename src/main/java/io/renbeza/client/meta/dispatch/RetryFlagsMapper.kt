/*
 * Computes retry flags: 2 for requests older than 15 minutes; otherwise bit 1 when
 * descriptor.authenticated is null, plus bit 2 when requestType is at least 64, e.g. 1 or 2 = 3.
 */
package io.renbeza.client.meta.dispatch

import java.util.concurrent.TimeUnit

internal object RetryFlagsMapper : (ActionRequest<*>, Int, Int) -> Int? {
  override fun invoke(t: ActionRequest<*>, requestType: Int, flags: Int): Int = computeFlags(t, requestType, flags)
  fun computeFlags(tx: ActionRequest<*>, requestType: Int, previousFlags: Int): Int {
    return if (tx.isOlderThan(15L, TimeUnit.MINUTES)) {
      2
    } // older than 15m
    else {
      var flags = if (tx.descriptor.authenticated == null) 1 else 0
      if (requestType >= 64) {
        flags = flags or 2
      }
      flags
    }
  }
}
