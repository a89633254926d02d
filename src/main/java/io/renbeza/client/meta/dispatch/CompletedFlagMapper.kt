/*
 * Maps a request to 1 when its state is COMPLETED and to 0 for any other state; the result depends
 * only on the request's state.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState

internal object CompletedFlagMapper : (ActionRequest<*>, Int, Int) -> Int? {
  override fun invoke(t: ActionRequest<*>, requestType: Int, flags: Int): Int = toCompletedFlag(t, requestType, flags)
  fun toCompletedFlag(tx: ActionRequest<*>, requestType: Int, flags: Int): Int {
    return when (tx.state) {
      RequestState.COMPLETED ->  1
      else      ->  0
    }
  }
}
