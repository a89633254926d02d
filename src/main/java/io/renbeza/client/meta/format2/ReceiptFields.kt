package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FieldTemplate

/** The state of the transaction a receipt is for. */
typealias ReceiptState = BatchStatus

/** The fields read from a receipt bundle. */
object ReceiptFields {

    /** Fields read for every receipt, whatever its template shows. */
    @JvmField
    val DEFAULTS: List<String> = listOf("TERM", "ATERM", "STAN", "DATE", "TIME", "AMOUNT", "CURRENCY", "TRANSACTION_TYPE")

    /** The bundle name of the field a template shows. */
    @JvmStatic
    fun nameOf(field: FieldTemplate): String = ParseUtil.canonicalKey(field.fieldName)
}
