/*
 * Holds one status reading: display lines for the SDK, session and NFC, plus readiness flags.
 */
package com.veltevel.data.nearpay

data class NearpayStatusSnapshot(
    val sdkLine: String,
    val sessionLine: String,
    val nfcLine: String,
    val payEnabled: Boolean,
    /** Whether the SDK is initialized. */
    val sdkInitialized: Boolean,
    val terminalConnected: Boolean,
)
