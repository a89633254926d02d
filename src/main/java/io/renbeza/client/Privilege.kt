package io.renbeza.client

/**
 * Defines a subject of a [Privileges]-defined type.
 */
interface Privilege {
  
  /**
   * Returns the unique name of this [Privilege].
   */
  val name: String
  
  /**
   * Indicates if this is an unknown [Privilege].
   */
  val unknown: Boolean
  
  /**
   * Returns the unique name of this [Privilege].
   */
  override fun toString(): String
  
}
