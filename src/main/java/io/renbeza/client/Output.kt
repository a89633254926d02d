package io.renbeza.client

/**
 * Defines the interface between the generic [OutputType] and the actual domain object, to avoid polluting the domain
 * objects with specific implementations.
 */
interface Output {
  
  /**
   * Indicates whether this [Output] represents an entity that is subject to change (such as a transaction
   * that has not yet ended or where its execution is still being modified) or remains static after creation.
   *
   * @return Indicator that implies whether [Output] can only become different by creating a successor
   */
  fun immutable() = true
  
  /**
   * Converts this [Output] to the provided [OutputType].
   */
  fun <T> toOutput(type: OutputType<T>): T =
    toOutput(type, false, null, null, null)
  
  /**
   * Converts this [Output] to the provided [OutputType].
   */
  fun <T> toOutput(type: OutputType<T>, index: Int?): T =
    toOutput(type, false, index, null, null)
  
  /**
   * Converts this [Output] to the provided [OutputType].
   */
  fun <T> toOutput(type: OutputType<T>, alternate: Boolean): T =
    toOutput(type, alternate, null, null, null)
  
  /**
   * Converts this [Output] to the provided [OutputType].
   */
  fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?): T =
    toOutput(type, alternate, index, null, null)
  
  /**
   * Converts this [Output] to the provided [OutputType].
   */
  fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int? = null, logLevel: Int?, tag: String?): T
  
}
