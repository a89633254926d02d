package io.renbeza.client

/**
 * With a single method, a Kotlin lambda can be passed where this is expected.
 */
fun interface RequestHandlerOnRequestOptions : CallbackMethod {
  /**
   * Callback with the options of a request.
   */
  fun onRequestOptions(request: Request, options: RequestOptions)
}
