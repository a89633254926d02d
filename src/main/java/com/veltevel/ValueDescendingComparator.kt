/*
 * Orders entries by value, largest first.
 */
package com.veltevel

internal class ValueDescendingComparator : Comparator<Map.Entry<String, Double>> {
    /**
     * Arguments are swapped: for 5.0 and 2.0 the result is negative, so 5.0 sorts first.
     */
    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int =
        compareValues(b.value, a.value)
}
