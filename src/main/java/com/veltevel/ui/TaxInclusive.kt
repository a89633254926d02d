package com.veltevel.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Venue prices are tax-inclusive: each [BasketItem.lineTotal] is the gross (incl. VAT) amount charged
 * for that line, and [BasketItem.taxRate] is a percentage embedded in that gross.
 *
 * Net = gross / (1 + rate/100). Tax is extracted from gross, not added as a separate line.
 */
object TaxInclusive {

    /** Inclusive tax at [taxRatePercent] (e.g. 19.0) embedded in [grossLine]. */
    fun taxFromGross(grossLine: Double, taxRatePercent: Double): Double {
        // A zero or negative rate carries no tax; a negative gross at a positive rate gives
        // negative tax.
        if (taxRatePercent <= 0.0 || grossLine == 0.0) return 0.0
        // Extracts the embedded share, e.g. 119.0 at 19% gives 119 * 19 / 119 = 19.0.
        return grossLine * (taxRatePercent / (100 + taxRatePercent))
    }

    fun netFromGross(grossLine: Double, taxRatePercent: Double): Double {
        // Matches taxFromGross: with no positive rate, net equals gross. Otherwise 119.0 at 19%
        // gives 100.0.
        if (taxRatePercent <= 0.0) return grossLine
        return grossLine / (1.0 + taxRatePercent / 100.0)
    }

    /**
     * @return Triple(netTotal, taxTotal, grossTotal)
     */
    fun basketNetTaxGross(items: List<BasketItem>): Triple<Double, Double, Double> {
        // Each line's net and tax come from its own gross, so net + tax equals gross up to
        // floating-point rounding.
        var gross = 0.0
        for (item in items) {
            gross += item.lineTotal
        }
        var tax = 0.0
        for (item in items) {
            tax += taxFromGross(item.lineTotal, item.taxRate)
        }
        var net = 0.0
        for (item in items) {
            net += netFromGross(item.lineTotal, item.taxRate)
        }
        return Triple(net, tax, gross)
    }

    fun totalsFromItemsJsonArray(itemsArray: JSONArray): Triple<Double, Double, Double> {
        var gross = 0.0
        var tax = 0.0
        var net = 0.0
        for (i in 0 until itemsArray.length()) {
            // Entries that are not JSON objects are skipped; absent line_total or tax_rate counts
            // as 0.0.
            val o = itemsArray.optJSONObject(i) ?: continue
            val line = o.optDouble("line_total", 0.0)
            val rate = o.optDouble("tax_rate", 0.0)
            gross += line
            tax += taxFromGross(line, rate)
            net += netFromGross(line, rate)
        }
        return Triple(net, tax, gross)
    }
}
