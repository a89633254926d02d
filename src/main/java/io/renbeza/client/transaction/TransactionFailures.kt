package io.renbeza.client.transaction

/**
 * Failure codes of transaction actions.
 */
@Suppress("unused")
public object TransactionFailures {

    // ------------------------------------------------------------------------------------------------------------------
    // General
    // ------------------------------------------------------------------------------------------------------------------

	/**
	 * Transaction declined.
	 */
    public const val TRANSACTION_DECLINED: Int = 1000

	/**
	 * The transaction was declined as a duplicate of a previous transaction.
	 */
    public const val TRANSACTION_DUPLICATED: Int = 1010

	/**
	 * Transaction cancelled.
	 */
    public const val TRANSACTION_CANCELLED: Int = 1100

	/**
	 * Transaction failed.
	 */
	public const val TRANSACTION_FAILED: Int = 1200

	/**
	 * Transaction result is incomplete.
	 */
    @Suppress("MemberVisibilityCanBePrivate")
    public const val TRANSACTION_INCOMPLETE: Int = 1300

    // ------------------------------------------------------------------------------------------------------------------
    // Store card
    // ------------------------------------------------------------------------------------------------------------------

    /**
     * Card storage is not supported.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    public const val TRANSACTION_STORE_CARD_NOT_SUPPORTED: Int = 1500

    /**
     * Storage of card data was not confirmed.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    public const val TRANSACTION_STORE_CARD_NOT_CONFIRMED: Int = 1510

    /**
     * Card could not be stored.
     */
    public const val TRANSACTION_STORE_CARD_FAILED: Int = 1550

    // ------------------------------------------------------------------------------------------------------------------
    // Surcharge
    // ------------------------------------------------------------------------------------------------------------------

    /**
	 * Surcharge was required but not confirmed.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	public const val TRANSACTION_SURCHARGE_NOT_CONFIRMED: Int = 1600

    // ------------------------------------------------------------------------------------------------------------------
    // Loyalty
    // ------------------------------------------------------------------------------------------------------------------

	/**
	 * Loyalty promotion was enabled but not available.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	public const val TRANSACTION_LOYALTY_UNAVAILABLE: Int = 1400

	/**
	 * Loyalty promotion was enabled but not confirmed.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	public const val TRANSACTION_LOYALTY_NOT_CONFIRMED: Int = 1410

	// ------------------------------------------------------------------------------------------------------------------
	// Cancel and abort
	// ------------------------------------------------------------------------------------------------------------------

	/**
	 * A matching transaction was found but could not be cancelled.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	public const val TRANSACTION_NOT_CANCELABLE: Int = 1810

	/**
	 * No matching transaction was found.
	 */
	@Suppress("MemberVisibilityCanBePrivate")
	public const val TRANSACTION_NOT_FOUND: Int = 1800

}
