/*
 * Defines the soft POS operations that checkout drives: SDK setup, login by OTP or PEM file,
 * terminal connection, permission and status checks, and purchases. Most of them report results
 * through success and failure callbacks instead of return values.
 */
package com.veltevel.data.nearpay

import android.app.Activity
import java.io.File

interface NearpaySoftPosActions {
    val isProvisioned: Boolean
    val initError: String?

    fun refreshStatus(activity: Activity): NearpayStatusSnapshot
    fun clearSession()
    fun cancelActivePurchase()

    fun missingPermissions(activity: Activity): List<String>

    /**
     * amountHalalas is in minor units, as produced by NearpayAmounts.toMinorUnits. For example,
     * 12.345 rounds half up to 12.35 and becomes 1235.
     */
    fun purchase(
        activity: Activity,
        amountHalalas: Int,
        onStatus: (String) -> Unit,
        onComplete: (NearpayPaymentUiResult) -> Unit,
    )

    fun sendOtp(
        channel: NearpayOtpChannel,
        identifier: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    )

    fun verifyOtp(
        activity: Activity,
        channel: NearpayOtpChannel,
        identifier: String,
        code: String,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit,
    )

    fun jwtLoginFromPem(
        pemPath: File,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
    )

    fun connectTerminal(activity: Activity, onSuccess: () -> Unit, onFailure: (String) -> Unit)

    /** Initializes or reinitializes the SDK. */
    fun initializeSdk(onComplete: (Boolean, String) -> Unit)

    fun onPermissionsChanged(activity: Activity)
}
