/*
 * Returns the capability filter's verdict on whether the first action argument is present, not
 * null.
 */
package io.renbeza.client.meta.marshalling

import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.CapabilityFilter
import io.renbeza.client.transaction.TransactionAction

internal val RequestPresenceFilter = { args: ActionArguments<TransactionAction<*>>, filter: CapabilityFilter ->
    filter.filter(args.args[0] != null)
}
