package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import com.veltevel.data.vouchers.AppliedVoucher
import com.veltevel.data.vouchers.Voucher
import com.veltevel.data.vouchers.VoucherDiscountMath
import com.veltevel.data.vouchers.VoucherType
import com.veltevel.data.vouchers.VoucherValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    // ── Members & memberships ─────────────────────────────────────────────────
    private val tillConfigStore  = TillConfigStore(application)
    private val tokenStore       = SyncTokenStore(application)
    private val tillIdStore      = TillIdStore(application)

    private val _attachedMember   = MutableStateFlow<AttachedMember?>(null)
    private var cachedMembershipPlans: List<MembershipPlan> = emptyList()

    private var memberAppliedPriceLevelId: String? = null
    private var memberAppliedDiscountPercent: Double? = null

    /** Current table as (stored sale uuid, label); the first value identifies the stored sale. */
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /** Fetch membership plans from HazeSync and cache locally. */
    suspend fun refreshMembershipPlans() {
        val vid = tillConfigStore.venueId?.trim().orEmpty()
        if (vid.isEmpty()) {
            cachedMembershipPlans = emptyList()
            return
        }
        // A missing till id or token returns early and keeps the earlier plans. Only an empty
        // venue clears them.
        val tillId = tillIdStore.getTillId() ?: return   // TillId not yet set
        // With no stored base URL, a default URL is used.
        val baseUrl = tokenStore.getBaseUrl() ?: "https://pos-sync.example"
        val token   = tokenStore.getTokenOrDefault(baseUrl) ?: return
        val client  = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        cachedMembershipPlans = client.fetchMembershipPlans(vid)
        val summary = cachedMembershipPlans.joinToString("; ") { it.planSummary() }
        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.ConfigSync,
            "membership plans cached count=${cachedMembershipPlans.size} venue=$vid $summary"
        )
    }

    /** Remove attached member, optionally reverting its pricing benefits and the stored sale's member. */
    fun clearAttachedMember(
        revertBenefits: Boolean = true,
        patchStoredSale: Boolean = true,
        repriceBasket: Boolean = true,
    ) {
        // Benefits are undone only if this member set them. The markers and the member are cleared
        // either way.
        if (revertBenefits) {
            if (memberAppliedPriceLevelId != null) {
                setOrderPriceLevelOverride(null, null, repriceBasket = repriceBasket)
            }
            if (memberAppliedDiscountPercent != null) {
                clearAllBasketDiscounts()
            }
        }
        memberAppliedPriceLevelId = null
        memberAppliedDiscountPercent = null
        _attachedMember.value = null
        if (patchStoredSale) {
            // With no current table there is no stored sale to patch.
            val ssuuid = _currentTable.value?.first
            if (ssuuid != null) {
                // The stored sale is patched on IO without waiting, after the member is already
                // cleared in memory.
                viewModelScope.launch(Dispatchers.IO) {
                    patchStoredSaleMember(ssuuid, null, null)
                }
            }
        }
    }

    /**
     * Drop the in-memory member reference only: basket discounts are kept and the
     * stored sale is not patched.
     */
    fun clearAttachedMemberWithoutReprice() {
        // No basket reprice when removing the member's price level.
        if (memberAppliedPriceLevelId != null) {
            // The price-level override is still removed, but lines keep their current prices and
            // discounts.
            setOrderPriceLevelOverride(null, null, repriceBasket = false)
        }
        memberAppliedPriceLevelId = null
        memberAppliedDiscountPercent = null
        _attachedMember.value = null
    }

    // ── Vouchers ───────────────────────────────────────────────────────────────
    private val _appliedVoucher = MutableStateFlow<AppliedVoucher?>(null)
    val appliedVoucher: StateFlow<AppliedVoucher?> = _appliedVoucher.asStateFlow()

    /** Look up a voucher from HazeSync by printed number or QR payload. */
    suspend fun lookupVoucherForApply(number: String?, qr: String?): LookupVoucherResult {
        val trimmedNumber = number?.trim()?.takeIf { it.isNotEmpty() }
        val trimmedQr = qr?.trim()?.takeIf { it.isNotEmpty() }
        // A blank number and a blank QR fail here, before any network call.
        if (trimmedNumber == null && trimmedQr == null) {
            return LookupVoucherResult.Error("Enter voucher number or scan QR")
        }
        val vid = tillConfigStore.venueId?.trim().orEmpty()
        if (vid.isEmpty()) return LookupVoucherResult.Error("Venue not set — sync till config first")
        val tillId = tillIdStore.getTillId() ?: return LookupVoucherResult.Error("No till ID configured")
        val baseUrl = tokenStore.getBaseUrl() ?: "https://pos-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
            ?: return LookupVoucherResult.Error("Sync not configured")
        val client = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        val voucher = client.lookupVoucher(vid, voucherNumber = trimmedNumber, qrPayload = trimmedQr)
            ?: return LookupVoucherResult.Error("Voucher not found")
        return LookupVoucherResult.Found(voucher)
    }

    /** Look up a voucher from a scanned QR. */
    suspend fun lookupVoucherFromQr(qrPayload: String): LookupVoucherResult =
        lookupVoucherForApply(null, qrPayload.trim())

    /** Re-fetch a voucher from HazeSync (by number, else by id) and apply it to the basket. */
    suspend fun applyResolvedVoucher(voucher: Voucher): ApplyVoucherResult {
        // Any earlier voucher is removed first, and its discount allowance is taken back off the
        // lines, so a second voucher never stacks on top of the first.
        clearAppliedVoucher(restoreDiscounts = true)
        val refreshed = if (voucher.voucherNumber.isNullOrBlank()) {
            // With no printed number, the voucher id is sent as the QR payload.
            lookupVoucherForApply(null, voucher.id)
        } else {
            lookupVoucherForApply(voucher.voucherNumber, null)
        }
        val resolved = when (refreshed) {
            is LookupVoucherResult.Found -> refreshed.voucher
            is LookupVoucherResult.Error -> {
                // If the first lookup fails, it is retried by id. If that also fails, the error
                // shown is the first lookup's message, not the retry's.
                val byId = lookupVoucherForApply(null, voucher.id)
                when (byId) {
                    is LookupVoucherResult.Found -> byId.voucher
                    is LookupVoucherResult.Error -> return ApplyVoucherResult.Error(refreshed.message)
                }
            }
        }

        val validation = VoucherValidator.validate(
            resolved,
            venueLocationId = tillConfigStore.locationId,
            attachedMemberId = currentMemberId(),
            isOffline = false,
        )
        if (validation is VoucherValidator.Result.Invalid) {
            return ApplyVoucherResult.Error(validation.message)
        }

        val itemsForPayment = getItemsForPayment()
        if (itemsForPayment.isEmpty()) {
            return ApplyVoucherResult.Error("Add items before applying a voucher")
        }
        // The basis is the total of the payment items, floored at 0. For example, lines of 12.50
        // and 7.50 give a basis of 20.00.
        val before = itemsForPayment.sumOf { it.lineTotal }.coerceAtLeast(0.0)

        return when (resolved.type) {
            VoucherType.DISCOUNT_ALLOWANCE -> {
                when (val result = VoucherDiscountMath.computeDiscountAllowance(resolved, before)) {
                    is VoucherDiscountMath.Result.Refused ->
                        ApplyVoucherResult.Error(result.message)
                    is VoucherDiscountMath.Result.Ok -> {
                        // Only a discount allowance changes the line totals. If it cannot be
                        // spread, no voucher is recorded.
                        if (!distributeFixedDiscountAcrossPaymentItems(result.applied)) {
                            return ApplyVoucherResult.Error("Could not apply voucher discount")
                        }
                        // The voucher is recorded only after the discount is on the lines, so
                        // clearAppliedVoucher has an amount to take back.
                        _appliedVoucher.value = AppliedVoucher(resolved, result.applied)
                        ComponentLogger.log(
                            getApplication(),
                            ComponentLogger.Component.TransactionLog,
                            "VOUCHER_APPLIED discount_allowance id=${resolved.id} amount=${result.applied} remaining=${resolved.remainingValue}",
                        )
                        ApplyVoucherResult.Success
                    }
                }
            }
            VoucherType.STORED_VALUE -> {
                when (val result = VoucherDiscountMath.computeStoredValueTender(resolved, before)) {
                    is VoucherDiscountMath.Result.Refused ->
                        ApplyVoucherResult.Error(result.message)
                    is VoucherDiscountMath.Result.Ok -> {
                        // A stored-value voucher is a tender, so the basket lines are left as they
                        // are.
                        _appliedVoucher.value = AppliedVoucher(resolved, result.applied)
                        ComponentLogger.log(
                            getApplication(),
                            ComponentLogger.Component.TransactionLog,
                            "VOUCHER_APPLIED stored_value id=${resolved.id} amount=${result.applied} remaining=${resolved.remainingValue}",
                        )
                        ApplyVoucherResult.Success
                    }
                }
            }
        }
    }

    /** Remove applied voucher and, if requested, restore fixed discount on basket items. */
    fun clearAppliedVoucher(restoreDiscounts: Boolean = true) {
        // With no voucher applied, this does nothing.
        val applied = _appliedVoucher.value ?: return
        if (restoreDiscounts && applied.voucher.type == VoucherType.DISCOUNT_ALLOWANCE) {
            // This takes back the same amount that was spread over the lines when the voucher was
            // applied. A stored-value voucher never changed the lines, so there is nothing to
            // restore.
            subtractFixedDiscountFromPaymentItems(applied.appliedAmount)
        }
        _appliedVoucher.value = null
    }

    /** Clear applied voucher without restoring discounts. */
    fun clearAppliedVoucherWithoutRestore() {
        // Line discounts from a discount allowance stay on the basket.
        _appliedVoucher.value = null
    }

}
