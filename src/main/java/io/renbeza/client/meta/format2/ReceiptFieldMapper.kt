package io.renbeza.client.meta.format2

/** The fields a receipt knows: the names its templates may show and variables may not take. */
object ReceiptFieldMapper {

    /** Every known receipt field. */
    @JvmStatic
    val reservedNames: Set<String> = linkedSetOf(
        "STORE_NAME", "STORE_ADDRESS", "STORE_ZIP", "STORE_CITY", "STORE_COUNTRY", "STORE_PHONE",
        "STORE_REGISTRATION", "STORE_ID", "MERCHANT_ID", "PROCESSOR", "TERM", "ATERM", "SVPA",
        "DATE", "TIME", "TRANSACTION_TYPE", "TRANSACTION_ID", "STATE", "SCHEME", "CARD_NAME", "PAN", "AID",
        "TVR", "TSI", "ENTRY_MODE", "CVM_USED", "PIN_USED", "AMOUNT", "AMOUNT_TIP", "AMOUNT_CASHBACK",
        "AMOUNT_TOTAL", "CURRENCY", "MONETARY_VALUE", "STAN", "BATCH", "AUTH_CODE", "RESPONSE_CODE",
        "REFERENCE", "SIGNATURE", "TEXT", "COPY", "SEPARATOR",
    )

    /** Whether [name] is a known field; amounts and monetary values may carry a suffix ("AMOUNT_VAT"). */
    @JvmStatic
    fun isReceiptField(name: String): Boolean = ParseUtil.canonicalKey(name).let { key ->
        key in reservedNames || key.startsWith("AMOUNT_") || key.startsWith("MONETARY_VALUE_")
    }

    /** Whether [name] is a known field (see [isReceiptField]). */
    @JvmStatic
    fun isField(name: String): Boolean = isReceiptField(name)

    /** Whether [name] is taken by a field and so can't name a variable. */
    @JvmStatic
    fun isReserved(name: String): Boolean = isReceiptField(name)
}
