/*
 * Holds a receipt token and its scheme, with tokens compared without regard to case.
 */
package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.domain.Scheme

import java.util.Locale
import java.util.Objects

class ReceiptTokenImpl(override val token: String, override val scheme: Scheme): ReceiptToken {

    /**
     * Uppercasing with Locale.US gives tokens that equals treats as the same, such as ab12 and
     * AB12, the same hash.
     */
    override fun hashCode() = Objects.hash(token.uppercase(Locale.US), scheme)

    override fun equals(other: Any?) = other is ReceiptTokenImpl && (this === other
            || this.scheme == other.scheme && this.token.equals(other.token, ignoreCase = true))

    override fun toString() = "$token-$scheme"

}
