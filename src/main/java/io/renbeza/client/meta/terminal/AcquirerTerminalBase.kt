package io.renbeza.client.meta.terminal

import io.renbeza.client.domain.Store

/**
 * A [Store] as the Renbeza app reports it (not one the integrator made up), which can be configured
 * at once; [defaulted] when the app fell back to its default store.
 */
abstract class AcquirerTerminalBase : Store {

    open val defaulted: Boolean get() = false
}
