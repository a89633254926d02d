package io.renbeza.client

import io.renbeza.client.config.ConfigManager
import io.renbeza.client.transaction.TransactionManager

/**
 * A client, providing access to the managers of this library.
 */

interface Client: LogProvider {

    /** Provides access to the [ClientOptions]. */
    val clientOptions: ClientOptions

    /** Provides access to the [ClientManager]. */
    val clientManager: ClientManager

    /** Provides access to the [ConfigManager]. */
    val configManager: ConfigManager

    /** Provides access to the [TransactionManager]. */
    val transactionManager: TransactionManager

    /** Provides access to the [Logger]. */
    override val log: Logger
}
