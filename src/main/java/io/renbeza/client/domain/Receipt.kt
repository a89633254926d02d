package io.renbeza.client.domain

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Output
import java.util.Locale

/**
 * The receipt of a transaction, laid out by its template: whole, by block, by row or by field.
 */
interface Receipt : Output {

    val requestId: String

    val entity: Entity

    val store: Store

    val scheme: Scheme

    val receiptToken: ReceiptToken

    val posData: PersistableBundle?

    val locale: Locale

    val minWidthInChars: Int

    val rows: Int

    val templateId: String

    val state: TransactionState

    /** The whole receipt in [width] characters (the template's minimum when `null`). */
    fun format(width: Int? = null, includeStore: Boolean = true, blockSeparator: Char? = '-'): String

    /** The template block named [block]. */
    fun get(block: Char, width: Int? = null): String

    /** Row number [row]. */
    fun get(row: Int, width: Int? = null): String

    /** The value of receipt field [field]. */
    fun get(field: String): String

    /** The name of receipt field [field]. */
    fun name(field: String): String?

}
