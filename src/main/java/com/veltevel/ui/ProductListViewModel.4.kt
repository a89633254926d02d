package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.api.HazeSyncConfig
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.membership.AttachedMember
import com.veltevel.data.membership.Member
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.membership.MembershipValidator
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.data.prefs.TillIdStore
import kotlinx.coroutines.flow.MutableStateFlow

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private val tillConfigStore = TillConfigStore(application)
    private val tokenStore = SyncTokenStore(application)
    private val tillIdStore = TillIdStore(application)

    private var memberAppliedPriceLevelId: String? = null
    private var cachedMembershipPlans: List<MembershipPlan> = emptyList()
    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /** Member attached to this basket. */
    private val _attachedMember = MutableStateFlow<AttachedMember?>(null)

    /** Unified lookup by member number, email, phone, or partial name. */
    suspend fun lookupMemberForAttach(
        memberNumber: String?,
        email: String?,
        phone: String?,
        firstName: String? = null,
        lastName: String? = null,
        refreshPlans: Boolean = true
    ): LookupMemberResult {
        val memberNo = memberNumber?.trim()?.ifEmpty { null }
        val emailQuery = email?.trim()?.ifEmpty { null }
        val phoneQuery = Member.normalizePhoneForLookup(phone)
        // Name parts shorter than 2 characters after trimming are dropped, so "A" alone is not
        // searched.
        val firstQuery = firstName?.trim().orEmpty().takeIf { it.length >= 2 }
        val lastQuery = lastName?.trim().orEmpty().takeIf { it.length >= 2 }
        val hasStrongQuery = memberNo != null || emailQuery != null || phoneQuery != null

        if (!hasStrongQuery && firstQuery == null && lastQuery == null) {
            // A name that was typed but was too short gets its own message instead of the generic
            // prompt.
            return if (firstName?.isNotBlank() == true || lastName?.isNotBlank() == true) {
                LookupMemberResult.Error("Enter at least 2 letters of the first or last name")
            } else {
                LookupMemberResult.Error("Enter member number, name, email, or phone")
            }
        }

        val venueId = tillConfigStore.getVenueId()?.trim().orEmpty()
        if (venueId.isEmpty()) {
            return LookupMemberResult.Error("Venue not set — sync till config first")
        }

        val tillId = tillIdStore.getTillId()
            ?: return LookupMemberResult.Error("No till ID configured")
        val baseUrl = tokenStore.getBaseUrl() ?: "https://till-sync.example"
        val token = tokenStore.getTokenOrDefault(baseUrl)
            ?: return LookupMemberResult.Error("Sync not configured")

        if (refreshPlans) {
            // A failed plan refresh is ignored, so the lookup still runs and later plan resolution
            // uses whatever plans are cached.
            runCatching { refreshMembershipPlans() }
        }

        val client = hazeSyncClient(HazeSyncConfig(baseUrl, token, tillId))
        val exactLookup = client.lookupMembers(
            venueId = venueId,
            memberNumber = memberNo,
            email = emailQuery,
            phone = phoneQuery,
            firstName = firstQuery,
            lastName = lastQuery
        )

        var explicitMatches = exactLookup
        if (hasStrongQuery) {
            if (memberNo != null) {
                // Prefer exact id / member number hits when there are any
                val numMatches = explicitMatches.filter { it.id == memberNo || it.memberNumber == memberNo }
                // Narrows to exact id or member-number hits only when at least one exists;
                // otherwise every lookup result is kept.
                if (numMatches.isNotEmpty()) {
                    explicitMatches = numMatches
                }
            }
        } else {
            // Name-only searches are filtered again here, so only results matching the given name
            // parts remain.
            explicitMatches = explicitMatches.filter { it.matchesNameQuery(firstQuery, lastQuery) }
        }

        val result = when {
            explicitMatches.isEmpty() -> LookupMemberResult.Error("Member not found")
            // Name-only searches with several hits return up to 40 for picking, but a number,
            // email or phone query with several hits resolves to the first one.
            !hasStrongQuery && explicitMatches.size != 1 ->
                LookupMemberResult.Matches(explicitMatches.take(40))
            else -> LookupMemberResult.Found(explicitMatches.first())
        }
        return result
    }

    /**
     * Skips the plan refresh that other lookups do.
     */
    suspend fun searchMembersByName(firstName: String, lastName: String): LookupMemberResult {
        return lookupMemberForAttach(
            memberNumber = null,
            email = null,
            phone = null,
            firstName = firstName,
            lastName = lastName,
            refreshPlans = false
        )
    }

    suspend fun attachMemberFromQr(memberNumber: String): LookupMemberResult {
        return lookupMemberForAttach(memberNumber = memberNumber.trim(), email = null, phone = null)
    }

    suspend fun attachMember(
        memberNumber: String?,
        email: String?,
        phone: String? = null,
        firstName: String? = null,
        lastName: String? = null
    ): AttachMemberResult {
        // An attach needs exactly one member; a pick list is turned into an error.
        return when (val lookup = lookupMemberForAttach(memberNumber, email, phone, firstName, lastName)) {
            is LookupMemberResult.Error -> AttachMemberResult.Error(lookup.message)
            is LookupMemberResult.Matches ->
                AttachMemberResult.Error("Multiple members matched — pick one from the list")
            is LookupMemberResult.Found -> attachResolvedMember(lookup.member)
        }
    }

    suspend fun attachResolvedMember(
        member: Member,
        pushToStoredSale: Boolean = true
    ): AttachMemberResult {
        when (val v = MembershipValidator.validate(member)) {
            is MembershipValidator.Result.Valid -> { /* continue */ }
            is MembershipValidator.Result.Invalid -> return AttachMemberResult.Error(v.message)
        }

        val plan = resolveMembershipPlanForMember(member)
        if (plan != null && !plan.isActive()) {
            return AttachMemberResult.Error("Membership plan is not active")
        }
        // A plan id that resolves to no plan is logged and does not block the attach; only a
        // resolved but inactive plan rejects it.
        if (plan == null && member.membershipPlanId != null) {
            ComponentLogger.log(
                getApplication(),
                ComponentLogger.Component.TransactionLog,
                "MEMBER_ATTACH plan not found planId=${member.membershipPlanId} planName=${member.planName ?: "(none)"} cachedPlans=${cachedMembershipPlans.size}"
            )
        }

        // Drops any earlier member and reverts their benefits first, without patching the sale or
        // repricing, since both happen below for the new member.
        clearAttachedMember(revertBenefits = true, patchStoredSale = false, repriceBasket = false)
        val attached = AttachedMember(
            member.id,
            member.fullName,
            member.memberNumber,
            member.planName ?: plan?.name,
            member.membershipPlanId,
            member.photoUrl,
            member.status,
            member.expiryDate
        )
        _attachedMember.value = attached
        applyMemberBenefits(member, plan)
        // The basket is repriced here only when the member's benefits left no price level applied.
        if (memberAppliedPriceLevelId == null) {
            repriceBasketForCurrentPriceLevel()
        }

        ComponentLogger.log(
            getApplication(),
            ComponentLogger.Component.TransactionLog,
            "MEMBER_ATTACHED id=${member.id} name=${member.fullName} plan=${plan?.name ?: member.planName} " +
                "priceLevel=${effectivePriceLevelName() ?: "(none)"} priceLevelId=${memberAppliedPriceLevelId ?: "(none)"}"
        )

        if (pushToStoredSale) {
            // The stored sale is patched only when a table is open.
            _currentTable.value?.first?.let { tableId ->
                patchStoredSaleMember(tableId, member.id, member.memberNumber)
            }
        }
        return AttachMemberResult.Success
    }

}
