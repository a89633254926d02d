/*
 * Reports a provisioning attempt as one of three cases: a provisioned register with its key tier,
 * not applicable, or failed.
 */
package com.veltevel.compliance.provisioning

import com.veltevel.compliance.crypto.KeyProtectionTier

sealed class ProvisioningOutcome {
    data class Provisioned(
        val registerId: String,
        val keyTier: KeyProtectionTier,
    ) : ProvisioningOutcome()

    data class NotApplicable(val reason: String) : ProvisioningOutcome()
    data class Failed(val reason: String) : ProvisioningOutcome()
}
