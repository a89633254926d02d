package io.renbeza.client.meta.marshalling

import io.renbeza.client.Entity
import io.renbeza.client.Privileges
import io.renbeza.client.Tier
import io.renbeza.client.meta.dispatch.ActionArguments
import io.renbeza.client.meta.dispatch.CapabilityFilter
import io.renbeza.client.meta.dispatch.PrivilegeUtils
import io.renbeza.client.transaction.TransactionAction

// Without a tier from the entity or the arguments, both transaction privileges are required.
internal val TransactionsPrivilegeFilter = { args: ActionArguments<TransactionAction<*>>, filter: CapabilityFilter ->
    val entity = args.args[2] as? Entity
    val tier = entity?.tier ?: args.args[0] as? Tier
    tier?.let { filter.filter(it.local) }
        ?: PrivilegeUtils.forPrivileges(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
}
