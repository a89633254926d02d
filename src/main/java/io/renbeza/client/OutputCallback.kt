package io.renbeza.client

/**
 * Defines a callback accepting an output [T] and index that Kotlin lambdas can be converted into.
 */
fun interface OutputCallback<T> {
  
  /**
   * Accepts an output of type [T] and an [index].
   */
  fun invoke(value: T, index: Int)
  
}
