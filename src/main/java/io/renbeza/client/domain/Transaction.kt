package io.renbeza.client.domain

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.Tier
import java.util.concurrent.TimeUnit
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

interface Transaction : Pos, Output, Comparable<Transaction> {

    val requestId: String?

    /**
     * The reference that allows the merchant to tie this object to a sale
     * in another system.
     */
    val posReferenceNumber: String?

    /**
     * The store in which the transaction is carried out.
     *
     * Use [storeId] to retrieve the internal store identifier.
     */
    val store: Store?

    /**
     * The internal store id for this transaction.
     *
     * Use [store] for the store itself.
     */
    val storeId: Long

    /**
     * The merchant related metadata of the entity, such as merchant, merchant store or merchant store POS definitions.
     */
    val entity: Entity

    /**
     * Epoch milliseconds, since age() subtracts it from System.currentTimeMillis(). A date in the
     * future gives a negative age. Converting to a coarser unit truncates, e.g. 1500 ms is 1
     * second.
     */
    val date: Long

    val state: TransactionState?

    val type: TransactionType?

    val scheme: Scheme?

    /**
     * The Aid determines the common parameters, such as chip parameters, for this transaction.
     */
    val aid: Aid

    val amount: Amount?

    val tip: Tip?

    /**
     * Indicates any acquirer surcharge.
     */
    val surcharge: Long?

    val cvm: TransactionCvm?

    /**
     * A truncated cardholder primary account number, which may be optionally masked.
     */
    val partialPan: String?

    /**
     * A card token that represents this card.
     */
    val cardToken: CardToken?

    val cardStored: Boolean?

    /**
     * The loyalty token of the card in the transaction, if any.
     */
    val loyaltyToken: LoyaltyToken?

    @Deprecated("As of 1.5.5, use loyaltyToken", replaceWith = ReplaceWith("loyaltyToken"))
    val loyaltyId: LoyaltyToken?
        get() = loyaltyToken

    val receipt: Receipt?

    /**
     * A receipt token, for later retrieval of the receipt.
     */
    val receiptToken: ReceiptToken?

    /**
     * The getter delegates to receiptToken, so implementations need only supply receiptToken.
     * loyaltyId does the same with loyaltyToken.
     */
    @Deprecated("As of 1.5.5, use receiptToken", replaceWith = ReplaceWith("receiptToken"))
    val receiptId: ReceiptToken?
        get() = receiptToken

    val origin: Tier

    /**
     * Deprecated at ERROR level, so any Kotlin reference to it fails to compile.
     */
    @Deprecated("As of 1.4.0, use Transaction.posData", level = DeprecationLevel.ERROR, replaceWith = ReplaceWith("posData"))
    val appData: PersistableBundle?

    val batchNumber: String?

    val batchType: BatchType?

    val terminalId: String?

    val auditNumber: String?

    /**
     * Nullable, while the deprecated acquirerStoreId is not. Callers moving to
     * acquirer?.acquirerStoreId must handle null.
     */
    val acquirer: Acquirer?

    @Deprecated("As of 1.7.0, use acquirer?.acquirerStoreId", replaceWith = ReplaceWith("acquirer?.acquirerStoreId"))
    val acquirerStoreId: String?

    val processor: PaymentProcessor?

    val par: String?

    /**
     * The age of this particular transaction as the difference between its date and now
     * in the desired unit.
     *
     * @param unit the time unit, defaults to milliseconds
     * @return the difference between the current date and the date of this transaction in the desired unit
     */
    fun age(unit: TimeUnit = TimeUnit.MILLISECONDS) = unit.convert(System.currentTimeMillis() - date, TimeUnit.MILLISECONDS)

    /**
     * Ordering and equals are both left to implementations.
     */
    override operator fun compareTo(other: Transaction): Int
    override fun immutable(): Boolean

    /**
     * @return this object hash
     */
    override fun hashCode(): Int

    /**
     * @param other the object to compare with
     * @return true if the specified object is equal to this object
     */
    override fun equals(other: Any?): Boolean

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: kotlin.Int?, tag: String?): T

    override fun toString(): String

}
