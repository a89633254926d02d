/*
 * Routes request status callbacks to whichever handler the owning client's
 * clientOptions.requestHandler(this) returns, or drops them when that lookup yields null. Each
 * default method takes its client from the request's manager, except onFinal, which uses the
 * manager passed to it. The Factory builds one handler from separate functional callbacks, and any
 * callback left null falls back to the default forwarding.
 */
package io.renbeza.client

import kotlin.jvm.JvmStatic

/**
 * Callback handler used to receive request status updates.
 */
interface RequestHandler : RequestHandlerOnRequest, RequestHandlerOnRequestOptions, RequestHandlerOnAbort {

  companion object Factory {

    @JvmStatic fun of(onRequest: RequestHandlerOnRequest?, onAbort: RequestHandlerOnAbort?, onRequestOptions: RequestHandlerOnRequestOptions?): RequestHandler {
      return object: RequestHandler {
        override fun onRequest(request: Request) {
          // A non-null callback returns Unit, so the Elvis branch runs only when onRequest is null
          // and then forwards through the interface default.
          onRequest?.onRequest(request) ?: super.onRequest(request)
        }

        override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
          onAbort?.onAbort(request, aborted, failure) ?: super.onAbort(request, aborted, failure)
        }

        override fun onRequestOptions(request: Request, options: RequestOptions) {
          onRequestOptions?.onRequestOptions(request, options) ?: super.onRequestOptions(request, options)
        }

        override fun toString(): String {
          // The anonymous object has no fields, so its identity hash is the only thing that tells
          // instances apart in logs.
          return "RequestHandler[${System.identityHashCode(this)}]"
        }
      }
    }

    @JvmStatic
    fun of(request: RequestHandlerOnRequest?, options: RequestHandlerOnRequestOptions): RequestHandler {
      // The abort callback is null here, so aborts always go through the default forwarding.
      return of(request, null, options)
    }

    @JvmStatic
    fun of(options: RequestHandlerOnRequestOptions): RequestHandler {
      return of(null, null, options)
    }

  }

  override fun onRequest(request: Request) {
    request.manager.client.clientOptions.requestHandler(this)?.onRequest(request)
  }

  override fun onAbort(request: Request, aborted: Boolean, failure: Failure?) {
    request.manager.client.clientOptions.requestHandler(this)?.onAbort(request, aborted, failure)
  }

  @Deprecated(message = "As of 1.4.2, use RequestHandler.onFinal", replaceWith = ReplaceWith("onFinal"), level = DeprecationLevel.ERROR)
  fun onComplete(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
    // The ERROR level stops Kotlin callers compiling against this method, and it still forwards to
    // onFinal on the looked-up handler.
    manager.client.clientOptions.requestHandler(this)?.onFinal(manager, requestCode, request, produced)
  }

  /**
   * The final request handler callback, replacing the deprecated [onComplete].
   */
  fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
    manager.client.clientOptions.requestHandler(this)?.onFinal(manager, requestCode, request, produced)
  }

  override fun onRequestOptions(request: Request, options: RequestOptions) {
    request.manager.client.clientOptions.requestHandler(this)?.onRequestOptions(request, options)
  }

  fun onProcessing(request: Request, update: String?) {
    request.manager.client.clientOptions.requestHandler(this)?.onProcessing(request, update)
  }

}
