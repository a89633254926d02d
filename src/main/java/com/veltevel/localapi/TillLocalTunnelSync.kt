package com.veltevel.localapi

import android.app.Application
import android.content.Context
import com.veltevel.data.api.TillConfigApi
import com.veltevel.data.log.ComponentLogger

/**
 * Applies the local API settings pushed in till config (relay toggle, relay URL and secret, local API
 * key, local command base URL) to [TillLocalApiPrefs]; only fields the response carried are changed.
 * Restarts the local server and the relay poller when what they run on changed.
 */
object TillLocalTunnelSync {

    fun applyFromTillConfig(context: Context, config: TillConfigApi.TillConfig) {
        val app = context.applicationContext as Application
        val prefs = TillLocalApiPrefs(app)
        val before = Triple(prefs.tunnelEnabled, prefs.apiKey, prefs.localCommandExecutionBaseUrl)
        val wasServing = prefs.shouldRunLocalHttpServer()

        config.tunnelSync?.takeIf { it.hasAny() }?.let { patch ->
            if (patch.applyEnabled) prefs.tunnelEnabled = patch.enabled
            if (patch.applyWsUrl) prefs.tunnelWsBaseUrl = patch.wsBaseUrl
            // A blank secret in the response leaves the stored one unchanged.
            if (patch.applyRegistrationSecret && !patch.registrationSecret.isNullOrBlank()) {
                prefs.tunnelRegistrationSecret = patch.registrationSecret
            }
        }
        config.localApiKeySync?.takeIf { it.hasAny() }?.let { prefs.apiKey = it.apiKey }
        config.localApiEndpointSync?.takeIf { it.hasAny() }?.let {
            prefs.localCommandExecutionBaseUrl = it.baseUrl
        }

        val after = Triple(prefs.tunnelEnabled, prefs.apiKey, prefs.localCommandExecutionBaseUrl)
        if (after == before) return
        ComponentLogger.log(
            app,
            ComponentLogger.Component.TillRelay,
            "till config applied: ${TillConfigApi.configSyncSummaryForLog(config)}",
        )
        if (wasServing != prefs.shouldRunLocalHttpServer()) {
            TillLocalApiController.restart(app)
        }
        SyncCommandPoller.restart(app)
    }
}
