package io.renbeza.client

/**
 * Defines an action with an outcome of type [R] that can receive updates on its processing progress.
 */
interface ProcessingAction<R> : Action<R> {
  
  /**
   * Indicates whether this action wants to receive updates on its processing progress.
   */
  val processingUpdates: Boolean
    get() = false
  
}
