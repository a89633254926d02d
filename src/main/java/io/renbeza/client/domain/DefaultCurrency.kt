/*
 * Lazy fallback Currency; Currencies invokes it only after a lookup yields null.
 */
package io.renbeza.client.domain

import java.util.Currency

fun interface DefaultCurrency {

    operator fun invoke(): Currency

}
