package com.veltevel

/**
 * Sends the till back to QR setup after a manual reset from the login screen.
 */
internal suspend fun LoginActivity.recoverToQrSetupFromLogin() {
    recoverToQrSetup("manual reset from login")
}
