package io.renbeza.client.transaction

/**
 * Card storage choice of a transaction.
 */
public enum class StoreCard {

    // -- Values ------------------------------------------------------------------------------------------------------

    NO,

    /**
     * Only YES has lenient false, and only NO has storeCard false. Each STORE_CARD_ value has
     * storeCard true and lenient true.
     */
    YES,

    YES_OR_CANCEL,

    STORE_CARD_NO,

    STORE_CARD_YES,

    STORE_CARD_YES_OR_CANCEL;

    // -- Properties --------------------------------------------------------------------------------------------------

    /**
     * Whether the card is to be stored; false only for [NO].
     */
    public val storeCard: Boolean get() = this != NO

    /**
     * Whether the choice is lenient; false only for [YES].
     */
    public val lenient: Boolean get() = this != YES

}
