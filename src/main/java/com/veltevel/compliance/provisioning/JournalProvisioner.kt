package com.veltevel.compliance.provisioning

import android.content.Context
import android.util.Log
import com.veltevel.compliance.ComplianceGate
import com.veltevel.compliance.crypto.KeyProtectionTier
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.data.prefs.TillConfigStore

/**
 * Provisions the electronic journal for a NOK venue.
 * If the venue is not NOK, this is a no-op.
 */
object JournalProvisioner {

    private const val TAG = "JournalProvisioner"

    fun provisionIfRequired(context: Context): ProvisioningOutcome {
        val cfg = TillConfigStore(context)
        // Non-NOK venues return before the journal service is created or touched.
        if (!ComplianceGate.isNorwayVenue(cfg)) {
            return ProvisioningOutcome.NotApplicable("Venue currency is not NOK — Kassaloven journal not applicable")
        }
        // Any Exception from provisioning becomes Failed instead of propagating to the caller.
        return try {
            val service = ElectronicJournalService.getInstance(context)
            service.provisionIfNeeded()
            val registerId = service.ensureRegisterId()
            // Falls back to SOFTWARE if no tier is stored yet.
            val tier = service.secureStorage.getKeyTier(registerId) ?: KeyProtectionTier.SOFTWARE
            Log.i(TAG, "Provisioned registerId=$registerId tier=$tier")
            ProvisioningOutcome.Provisioned(registerId, tier)
        } catch (e: Exception) {
            // Exceptions without a message still produce a non-null reason.
            ProvisioningOutcome.Failed(e.message ?: "provision failed")
        }
    }
}
