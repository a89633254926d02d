package io.renbeza.client

/**
 * With a single method, a Kotlin lambda can be passed where this is expected.
 */
fun interface RequestHandlerOnAbort : CallbackMethod {
  /**
   * Callback for the outcome of an attempt to abort a request.
   *
   * @param aborted True if the request was aborted, false otherwise.
   * @param failure The failure, if any.
   */
  fun onAbort(request: Request, aborted: Boolean, failure: Failure?)
}
