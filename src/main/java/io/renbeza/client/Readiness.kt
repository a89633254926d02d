package io.renbeza.client

import java.util.concurrent.TimeUnit

/**
 * A snapshot of terminal readiness taken at created. Its age grows as time passes.
 */
interface Readiness : Output, Comparable<Readiness> {
  
  /**
   * Time when this instance was created.
   * @return creation time
   */
  val created: Long
  
  /**
   * Indicates whether the terminal is ready.
   * @return true if ready, false if not
   */
  val ready: Boolean
  
  /**
   * Indicates whether the terminal is authenticated.
   * @return true if authenticated, false if not
   */
  val authenticated: Boolean
  
  /**
   * Indicates whether the terminal is configured.
   * @return true if configured, false if not
   */
  val configured: Boolean
  
  /**
   * Indicates whether the terminal is marked quarantined.
   * @return true if terminal is in quarantine, false if not
   */
  val quarantined: Boolean
  
  /**
   * Returns the terminal's client compatibility status.
   * @return terminal compatibility
   */
  val terminal: ClientCompatibility
  
  /**
   * Indicates whether the terminal is locked.
   * @return true when locked, false otherwise
   */
  val locked: Boolean
  
  /**
   * Returns the age of this check depending on [unit].
   * @param unit time unit
   */
  fun age(unit: TimeUnit = TimeUnit.MINUTES): Long
  
  /**
   * Readiness snapshots can be sorted; the order comes from the implementation.
   */
  override fun compareTo(other: Readiness): Int
  
  override fun equals(other: Any?): Boolean
  
  override fun hashCode(): Int
  
  override fun toString(): String
  
  /**
   * Redeclared without a body, so every implementation must supply the conversion itself.
   */
  override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
  
}
