/*
 * Sets the receipt tier to LOCAL on transaction options; other option types make the cast throw.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.Tier
import io.renbeza.client.meta.dispatch.RequestOptionsImpl

internal val LocalReceiptSetter = { opt: RequestOptionsImpl ->
    (opt as TransactionRequestOptionsImpl).receipt = Tier.LOCAL
    Unit
}
