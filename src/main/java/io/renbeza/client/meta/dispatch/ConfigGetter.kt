/*
 * Reads the configured terminal, which may be null, for the capability merge.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.terminal.ConfiguredTerminal

internal object ConfigGetter : (RenbezaCapabilities) -> ConfiguredTerminal? {
    override fun invoke(p1: RenbezaCapabilities): ConfiguredTerminal? {
        return p1.terminal
    }
}
