package io.renbeza.client

/**
 * Defines the privileges an account can be configured with.
 */
enum class Privileges : Privilege {
  
  /**
   * Indicates that an account is allowed to perform a [Purchase].
   */
  PURCHASE,
  
  /**
   * Indicates that an account is allowed to perform a late [Purchase].
   */
  PURCHASE_LATE_AMOUNT,
  
  /**
   * Indicates that an account is allowed to perform a [PurchasePOSLink].
   */
  PURCHASE_POS_LINK,
  
  /**
   * Indicates that an account is allowed to perform a [Refund].
   */
  REFUND,
  
  /**
   * Indicates that an account is allowed to perform a late [Refund].
   */
  REFUND_LATE_AMOUNT,
  
  /**
   * Indicates that an account is allowed to perform a [Cancellation].
   */
  CANCELLATION,
  
  /**
   * Indicates that an account is allowed to perform a [StoreCard].
   */
  STORE_CARD,
  
  /**
   * Indicates that an account is allowed to get transactions.
   */
  GET_TRANSACTIONS,
  
  /**
   * Indicates that an account is allowed to get remotely identified transactions.
   */
  GET_TRANSACTIONS_REMOTE,
  
  /**
   * Indicates that an account is allowed to perform a [Login].
   */
  LOGIN,
  
  /**
   * Indicates that an account is allowed to load config.
   */
  CONFIG,
  
  /**
   * Indicates that an account is allowed to perform config administration actions.
   */
  CONFIG_ADMIN,
  
  /**
   * Indicates that an account is allowed to perform remote config administration actions.
   */
  CONFIG_ADMIN_REMOTE,
  /**
   * The semicolon closes the constant list and is required before the members below.
   */
  ;
  
  /**
   * Every constant here is a known privilege, so this is false for all of them. name and toString
   * come from the enum constant name, so renaming a constant changes its reported name.
   */
  override val unknown = false
  
  /**
   * Indicates whether this is a [Privileges] related to so-called late transactions.
   */
  val late: Boolean
    get() = this == PURCHASE_LATE_AMOUNT || this == REFUND_LATE_AMOUNT
  
}
