/*
 * Keeps the typed amount as a string with a replace flag; resetFromValue or clear arm replacement,
 * each accepted digit or dot edit clears it, and toAmount parses the text.
 */
package com.veltevel.ui

/**
 * Manual amount field: new digits replace the current text until the first edit,
 * then append. Input is capped at [maxLen] characters.
 */
internal class MoneyAmountEntry(private val maxLen: Int = 12) {
    var text: String = ""
        private set
    var replaceNext: Boolean = true
        private set

    fun resetFromValue(value: Double) {
        text = Money.amountEntryString(value)
        replaceNext = true
    }

    fun clear() {
        text = ""
        replaceNext = true
    }

    fun appendDigit(digit: String): Boolean {
        val next: String
        if (replaceNext) {
            next = digit
        } else if (text == "0") {
            next = digit
        } else {
            val dot = text.indexOf('.')
            // Caps decimals at two: for "12.34", 5 - 2 = 3 > 2, so the digit is refused.
            if (dot >= 0 && text.length - dot > 2) return false
            next = text + digit
        }
        if (next.length > maxLen) return false
        text = next
        replaceNext = false
        return true
    }

    fun appendDot(): Boolean {
        if (!replaceNext && text.contains('.')) return false
        val base = when {
            replaceNext || text.isEmpty() -> "0"
            else -> text
        }
        text = base + "."
        if (text.length > maxLen) text = text.take(maxLen)
        replaceNext = false
        return true
    }

    /**
     * Empty or unparseable text yields 0.0.
     */
    fun toAmount(): Double = text.toDoubleOrNull() ?: 0.0
}
