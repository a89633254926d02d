/*
 * Builds the pay-link details sent with a transaction sync by merging a Transaction's own ecom
 * fields with its stored payments JSON. fromTransaction prefers trimmed, non-blank transaction
 * fields and falls back to values parsed from paymentsJson. toTransactionEcomJson then writes the
 * result under ecom_ keys. buildPaymentsJsonBackup writes the ecom_ keys that parsePaymentsJson
 * accepts as its second choice, so its output can be read back.
 */
package com.veltevel.data.api

import com.veltevel.data.entities.Transaction
import org.json.JSONObject

data class PayLinkSyncDetails(
    val type: String = "pay_link",
    val email: String?,
    val customerName: String?,
    val phone: String?,
    val description: String
) {
    /**
     * Compares case-insensitively, so "PAY_LINK" counts as active, while any other ecom type taken
     * from the transaction does not.
     */
    val isActive: Boolean get() = type.equals("pay_link", ignoreCase = true)

    /**
     * Null customer fields are left out rather than written as JSON null; type, amount and
     * description are always written.
     */
    fun toTransactionEcomJson(amount: Double): JSONObject = JSONObject().apply {
        put("ecom_type", type)
        put("ecom_amount", amount)
        email?.let { put("ecom_customer_email", it) }
        customerName?.let { put("ecom_customer_name", it) }
        phone?.let { put("ecom_customer_phone", it) }
        put("ecom_description", description)
    }

    companion object {

        /**
         * Blank strings are dropped like nulls, so an all-blank call yields only the ecom_type
         * entry.
         */
        fun buildPaymentsJsonBackup(
            email: String?,
            customerName: String?,
            phone: String?,
            description: String?
        ): String = JSONObject().apply {
            put("ecom_type", "pay_link")
            email?.takeIf { it.isNotBlank() }?.let { put("ecom_customer_email", it) }
            customerName?.takeIf { it.isNotBlank() }?.let { put("ecom_customer_name", it) }
            phone?.takeIf { it.isNotBlank() }?.let { put("ecom_customer_phone", it) }
            description?.takeIf { it.isNotBlank() }?.let { put("ecom_description", it) }
        }.toString()

        fun fromTransaction(txn: Transaction, fallbackDescription: String): PayLinkSyncDetails? {
            val parsed = parsePaymentsJson(txn.paymentsJson)
            // Type precedence is the transaction ecomType, then the parsed ecom_type, then a
            // payment method equal to pay_link in any case, normalised to lowercase; e.g. a blank
            // ecomType, no parsed type and method "Pay_Link" give "pay_link".
            val type = txn.ecomType?.trim()?.takeIf { it.isNotBlank() }
                ?: parsed?.type
                ?: txn.paymentMethod?.takeIf { it.equals("pay_link", ignoreCase = true) }?.let { "pay_link" }
            // With no type from any source the transaction is not treated as a pay link, and the
            // caller gets null.
            if (type.isNullOrBlank()) return null
            val email = txn.customerEmail?.trim()?.takeIf { it.isNotBlank() }
                ?: parsed?.email
            val customerName = txn.ecomCustomerName?.trim()?.takeIf { it.isNotBlank() }
                ?: parsed?.customerName
            val phone = txn.customerPhone?.trim()?.takeIf { it.isNotBlank() }
                ?: parsed?.phone
            // The description comes only from the parsed JSON, else from fallbackDescription.
            val description = parsed?.description?.takeIf { it.isNotBlank() }
                ?: fallbackDescription
            return PayLinkSyncDetails(
                type = type,
                email = email,
                customerName = customerName,
                phone = phone,
                description = description
            )
        }

        /**
         * Null, blank or unparsable input returns null, so fromTransaction uses the transaction
         * fields alone instead of failing.
         */
        private fun parsePaymentsJson(paymentsJson: String?): ParsedPayments? {
            if (paymentsJson.isNullOrBlank()) return null
            return try {
                val json = JSONObject(paymentsJson.trim())
                // Each field tries the unprefixed key first, then the ecom_ key; values are
                // trimmed and blanks become null.
                ParsedPayments(
                    type = json.optString("ecom_type", "").trim().takeIf { it.isNotBlank() },
                    email = json.optString("customer_email", "").trim().takeIf { it.isNotBlank() }
                        ?: json.optString("ecom_customer_email", "").trim().takeIf { it.isNotBlank() },
                    customerName = json.optString("customer_name", "").trim().takeIf { it.isNotBlank() }
                        ?: json.optString("ecom_customer_name", "").trim().takeIf { it.isNotBlank() },
                    phone = json.optString("customer_phone", "").trim().takeIf { it.isNotBlank() }
                        ?: json.optString("ecom_customer_phone", "").trim().takeIf { it.isNotBlank() },
                    description = json.optString("description", "").trim().takeIf { it.isNotBlank() }
                        ?: json.optString("ecom_description", "").trim().takeIf { it.isNotBlank() }
                )
            } catch (_: Exception) {
                null
            }
        }

        private data class ParsedPayments(
            val type: String?,
            val email: String?,
            val customerName: String?,
            val phone: String?,
            val description: String?
        )
    }
}
