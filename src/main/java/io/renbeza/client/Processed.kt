package io.renbeza.client

import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.CallbackStats

/**
 * Defines a processed action.
 */
interface Processed : Output {
  
  /**
   * Returns the request ID of this [Processed].
   */
  val requestId: String
  
  /**
   * Returns the code associated to this [Processed].
   */
  val requestCode: Long?
  
  /**
   * Returns the transaction request ID of this [Processed].
   */
  val transactionRequestId: String?
  
  /**
   * Returns the [Action] specific class that requested processing.
   */
  val action: Class<out Action<*>>
  
  /**
   * Indicates the processor that received this [Processed].
   */
  val processor: PaymentProcessor?
  
  /**
   * Returns the processing state of this [Processed].
   */
  val state: RequestState
  
  /**
   * Time when this [Processed] completed or completes.
   */
  val completed: Long
  
  /**
   * Time between this [Processed]'s processing start to processing completion, in a best effort.
   */
  val duration: Long?
  
  /**
   * Time between this [Processed]'s creation to processing completion, in a best effort.
   */
  val durationTotal: Long?
  
  /**
   * Returns the waiting callback tracking statistics of this [Processed].
   */
  val waitStats: CallbackStats
  
  /**
   * Returns the executing callback tracking statistics of this [Processed].
   */
  val execStats: CallbackStats
  
  /**
   * Returns the responding callback tracking statistics of this [Processed].
   */
  val respStats: CallbackStats
  
  /**
   * Returns the possible [Failure] associated to this [Processed], or null.
   */
  val failure: Failure?
  
  /**
   * Indicates whether this is eligible for cancellation.
   */
  val cancellable: Boolean
  
  /**
   * Tracking ID to be used to cancel a running request if it can be cancelled.
   *
   * @return tracking ID, or null
   */
  fun cancellable() =
    if (cancellable) transactionRequestId else null
  
  /**
   * Indicates whether this [Processed] may be cached.
   *
   * @return true if immutable, false if expected to modify over its lifetime
   */
  override fun immutable(): Boolean
  
  /**
   * Redeclared without a body, so every implementation must supply the conversion itself. The
   * shorter Output overloads all end here: alternate is false unless given, and logLevel and tag
   * are null.
   */
  override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
  
}
