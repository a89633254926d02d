package io.renbeza.client

/**
 * Defines how an [Output] is converted into a [T]. See [OutputTypes] or [Output.toOutput] for more details.
 */
interface OutputType<T> {
  
  /**
   * Returns an output from the provided [output].
   */
  fun outputFrom(output: Output, index: Int? = null): T =
    outputFrom(output, false, index, null, null)
  
  /**
   * Returns an output from the provided [output].
   */
  fun outputFrom(output: Output, index: Int?, logLevel: Int?, tag: String?): T =
    outputFrom(output, false, index, logLevel, tag)
  
  /**
   * Returns an output from the provided [output].
   */
  fun outputFrom(output: Output?, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
  
}
