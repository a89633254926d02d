package io.renbeza.client

/**
 * With a single method, a Kotlin lambda can be passed where this is expected.
 */
fun interface RequestHandlerOnRequest : CallbackMethod {
  /**
   * Callback with the request.
   */
  fun onRequest(request: Request)
}
