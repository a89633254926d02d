package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.isValidMemberCatalogId
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.postsale.PendingSaleRecord
import kotlin.collections.first
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStore = SyncTokenStore(application)
    private val tillIdStore = TillIdStore(application)
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)
    private val _attachedMember = MutableStateFlow<AttachedMember?>(null)
    /** Sale held locally until it is committed. */
    @Volatile private var stagedSale: PendingSaleRecord? = null
    @Volatile private var stagedPhoneForCommit: String? = null

    private suspend fun patchStoredSaleMember(ssuuid: String, memberId: String?, memberNumber: String?) {
        // A missing URL, token or till id skips the request and the log.
        val baseUrl = tokenStore.getBaseUrl() ?: return
        val token = tokenStore.getTokenOrDefault(baseUrl) ?: return
        val tillId = tillIdStore.getTillId() ?: return
        val ok = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId)).updateStoredSale(
            ssuuid,
            JSONObject()
                .put("member_id", memberId?.trim().orEmpty())
                .put("member_number", memberNumber?.trim().orEmpty())
        )
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TableSync,
            "PATCH stored-sale member ssuuid=$ssuuid memberId=${memberId ?: "(cleared)"} ok=$ok"
        )
    }

    /** After a table save the attached member is dropped without repricing. */
    private fun clearAttachedMemberAfterTableSave() {
        if (_attachedMember.value == null) return
        clearAttachedMemberWithoutReprice()
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MEMBER_CLEARED_AFTER_TABLE_SAVE table=${_currentTable.value?.second ?: "?"}"
        )
    }

    /** Restores the member recorded on a stored sale, looking it up by member number when one is given. */
    private suspend fun applyStoredSaleMemberFromServer(data: org.json.JSONObject) {
        val memberId = data.optString("member_id", "").trim()
        // An empty or invalid id on the server means no member; the local member is dropped only
        // while a table is open, and prices are left as they are.
        if (!isValidMemberCatalogId(memberId)) {
            if (_currentTable.value != null && _attachedMember.value != null) {
                clearAttachedMemberWithoutReprice()
            }
            return
        }
        // The same member is already attached, so there is no lookup.
        if (_attachedMember.value?.id == memberId) return

        val memberNumber = data.optString("member_number", "").trim().takeIf { it.isNotEmpty() }
        if (memberNumber == null) {
            applyLightweightStoredSaleMember(memberId, null)
            return
        }

        // Several matches attach the first one, a lookup error falls back to an id-only member,
        // and any other result leaves the current member unchanged.
        when (val lookup = lookupMemberForAttach(memberNumber, null, null)) {
            is LookupMemberResult.Found -> attachResolvedMember(lookup.member, pushToStoredSale = false)
            is LookupMemberResult.Matches -> attachResolvedMember(lookup.members.first(), pushToStoredSale = false)
            is LookupMemberResult.Error -> applyLightweightStoredSaleMember(memberId, memberNumber)
            else -> {}
        }
    }

    private suspend fun applyLightweightStoredSaleMember(memberId: String, memberNumber: String?) {
        clearAttachedMember(pushToStoredSale = true, reprice = false)
        // Placeholder with no discount data, so the sale is not repriced for it.
        _attachedMember.value = AttachedMember(
            id = memberId,
            displayName = memberNumber?.let { "Member $it" } ?: "Member",
            memberNumber = memberNumber,
            membershipType = null,
            discountPercent = null,
            discountPrefs = null,
            membershipStatus = "active",
            balance = null,
        )
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MEMBER_FROM_STORED_SALE id=$memberId number=${memberNumber ?: "(none)"} (display only)"
        )
    }

    /** Remembers a phone number to use when the staged sale is committed. */
    fun setStagedPhoneForCommit(phone: String?) {
        val digits = phone?.trim()?.takeIf { it.isNotBlank() }
        stagedPhoneForCommit = digits
    }

    /** Hold sale locally until it is committed (not saved yet). */
    fun stagePendingSale(record: PendingSaleRecord) {
        stagedSale = record
        // Staging a new sale drops any phone remembered for the previous one, so
        // setStagedPhoneForCommit must be called after this.
        stagedPhoneForCommit = null
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.Transactions,
            "staged sale (not in DB yet) clientTxnId=${record.clientTxnId}"
        )
    }

    fun hasStagedSale(): Boolean = stagedSale != null

    /** Persist staged sale with customer phone. */
    suspend fun commitStagedSale(customerPhone: String?): String {
        // Throws IllegalStateException when nothing is staged; hasStagedSale can be checked first.
        val record = stagedSale ?: error("No staged sale to commit")
        // Staging is cleared before the save runs, so a second commit throws instead of saving
        // twice; if the save throws, the sale is no longer staged.
        stagedSale = null
        // A non-blank phone passed here wins; a null or blank one falls back to the phone staged
        // earlier.
        val phone = customerPhone?.trim()?.takeIf { it.isNotBlank() }
            ?: stagedPhoneForCommit
        // Cleared so the phone cannot carry over to the next sale.
        stagedPhoneForCommit = null
        return saveTransaction(
            reference = record.reference,
            items = record.items,
            paymentMethod = record.paymentMethod,
            paymentsJson = record.paymentsJson,
            changeGiven = record.changeGiven,
            kineticTxnId = record.kineticTxnId,
            hansDigest = record.hansDigest,
            skipTableSessionStatus = false,
            tableNumber = record.storedSaleId,
            tableName = record.tableName,
            transactionType = "sale",
            syncToCloud = true,
            clientTxnId = record.clientTxnId,
            customerPhone = phone,
            memberId = record.memberId,
            memberNumber = record.memberNumber,
            priceLevelName = record.priceLevelName,
        )
    }

}
