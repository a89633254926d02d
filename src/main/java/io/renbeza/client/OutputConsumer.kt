package io.renbeza.client

/**
 * Defines a consumer accepting an output [T] and index. Consider using [OutputCallback] instead.
 */
@Deprecated(message = "As of 1.5.1, use unified OutputCallback SAM", replaceWith = ReplaceWith("OutputCallback"))
fun interface OutputConsumer<T> {
  
  /**
   * Accepts an output of type [T] and an [index].
   */
  fun accept(value: T, index: Int)
  
}
