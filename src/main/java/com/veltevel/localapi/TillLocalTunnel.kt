package com.veltevel.localapi

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Events the local API (LAN or relayed commands) raises for the running till UI: a key map layout
 * pushed to POST /api/v1/keymaps has been stored, so the till reloads its key maps.
 */
object TillLocalTunnel {
    private val _keymapChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val keymapChanges: SharedFlow<Unit> = _keymapChanges.asSharedFlow()

    fun notifyKeymapChanged(): Boolean = _keymapChanges.tryEmit(Unit)
}
