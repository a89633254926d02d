package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.log.ComponentLogger
import com.veltevel.data.log.ComponentLogger.Component
import com.veltevel.data.membership.Member
import com.veltevel.data.membership.MembershipPlan
import com.veltevel.data.repositories.ProductRepository
import com.veltevel.data.sync.LocationResolutionContext
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the class ProductListViewModel. This part reprices the basket
// for the current price level and applies member price level and plan benefits.
// Members used here, declared in other parts:
//   fun locationResolutionContext(): LocationResolutionContext
//   fun setOrderPriceLevelOverride(levelId: String?, levelName: String?, repriceBasket: Boolean)
//   suspend fun resolveVariationForBasketItem(item: BasketItem, ctx: LocationResolutionContext): SellingVariation?
//   fun resolveMemberPriceLevelOverride(member: Member): MemberPriceLevelOverride?
//   fun resolveMemberPlanPriceLevelOverride(plan: MembershipPlan): MemberPriceLevelOverride?
//   fun reapplyStoredPercentageDiscountToAllLines()
//   suspend fun getProductById(productId: String): Product?
//   class MemberPriceLevelOverride
class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    private var memberAppliedDiscountPercent: Double? = null

    private var memberAppliedPriceLevelId: String? = null

    private val repository: ProductRepository = ProductRepository(application)

    private val _basketItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _serverTableItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _pendingItems = MutableStateFlow<List<BasketItem>>(emptyList())

    private val _currentTable = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Reprices whichever list the order is built from. With no table open that is the basket; with
     * a table open it is the server table items and the pending items, and the basket is left
     * alone.
     */
    private suspend fun repriceBasketForCurrentPriceLevel() {
        val ctx = locationResolutionContext()
        if (_currentTable.value == null) {
            _basketItems.value = repriceBasket(ctx, _basketItems.value)
            // Prices may have changed, so any stored percentage discount is recalculated against
            // the new line prices.
            reapplyStoredPercentageDiscountToAllLines()
            return
        }
        _serverTableItems.value = repriceBasket(ctx, _serverTableItems.value)
        _pendingItems.value = repriceBasket(ctx, _pendingItems.value)
        reapplyStoredPercentageDiscountToAllLines()
    }

    /**
     * Returns a list of the same size and order. A line is kept as-is when its product is missing,
     * is an open item, or has no variation.
     */
    private suspend fun repriceBasket(ctx: LocationResolutionContext, items: List<BasketItem>): List<BasketItem> {
        val before: Map<String, Double> = items.associate { it.productId to it.unitPrice }
        // Open-amount, saved-charge and configured lines keep their entered price.
        val repriced = items.map { item ->
            if (item.productId.startsWith("open-amount") || item.productId == "saved-charge" || item.configuratorSelections.isNotEmpty()) {
                return@map item
            }
            val product = repository.getProductById(item.productId) ?: return@map item
            if (product.isOpenItem) return@map item
            val variation = resolveVariationForBasketItem(item, ctx) ?: return@map item
            val subtotal = variation.price * item.quantity
            item.copy(
                price = variation.price,
                taxRate = variation.taxRate,
                discountAmount = item.discountAmount.coerceAtMost(subtotal),
                variationId = variation.id,
                variationDescription = variation.description,
                productGroupId = product.productGroupId,
            )
        }
        // Lines sharing a productId are compared against the last such line's old price, because
        // associate keeps the last entry. Differences of 0.001 or less do not count as changed.
        val changed = repriced.count { line -> before[line.productId]?.let { kotlin.math.abs(it - line.unitPrice) > 0.001 } == true }
        ComponentLogger.log(
            getApplication(),
            Component.TransactionLog,
            "repriceBasket level=${ctx.defaultPriceLevel ?: "(none)"} levelId=${ctx.defaultPriceLevelId ?: "(none)"} changed=$changed/${repriced.size}",
        )
        return repriced
    }

    /**
     * Applies member benefits: the plan's price level override first, then the member's own price level
     * override. If neither resolves and a discount percentage exists, falls back to the discount benefit.
     */
    private suspend fun applyMemberBenefits(member: Member, plan: MembershipPlan?) {
        val planOverride = plan?.let { resolveMemberPlanPriceLevelOverride(it) }
        if (planOverride != null) {
            // The basket is not repriced here. It is repriced explicitly below, after
            // memberAppliedPriceLevelId is recorded.
            setOrderPriceLevelOverride(planOverride.id, planOverride.name, repriceBasket = false)
            // Falls back to the name when the override has no id.
            memberAppliedPriceLevelId = planOverride.id ?: planOverride.name
            repriceBasketForCurrentPriceLevel()
            ComponentLogger.log(
                getApplication(),
                Component.TransactionLog,
                "MEMBER_PLAN_PRICE_LEVEL applied name=${planOverride.name} id=${planOverride.id ?: "(name-only)"} effective=${locationResolutionContext().defaultPriceLevel ?: "(none)"} effectiveId=${locationResolutionContext().defaultPriceLevelId ?: "(none)"}",
            )
            return
        }

        val memberOverride = resolveMemberPriceLevelOverride(member)
        if (memberOverride != null) {
            setOrderPriceLevelOverride(memberOverride.id, memberOverride.name, repriceBasket = false)
            memberAppliedPriceLevelId = memberOverride.id ?: memberOverride.name
            repriceBasketForCurrentPriceLevel()
            ComponentLogger.log(
                getApplication(),
                Component.TransactionLog,
                "MEMBER_API_PRICE_LEVEL applied name=${memberOverride.name} id=${memberOverride.id ?: "(name-only)"} effective=${locationResolutionContext().defaultPriceLevel ?: "(none)"} effectiveId=${locationResolutionContext().defaultPriceLevelId ?: "(none)"}",
            )
            return
        }

        // A plan discount of 0.0 is not null, so it blocks the member's own percentage and then
        // fails the > 0 check.
        val memberDiscount =
            plan?.discountPercentage
                ?: member.discountPercentage
        if (memberDiscount != null && memberDiscount > 0.0) {
            memberAppliedDiscountPercent = memberDiscount
            reapplyStoredPercentageDiscountToAllLines()
            ComponentLogger.log(
                getApplication(),
                Component.TransactionLog,
                "MEMBER_PLAN_DISCOUNT applied pct=$memberDiscount",
            )
            return
        }

        // No price-level match and no discount.
        ComponentLogger.log(
            getApplication(),
            Component.TransactionLog,
            "MEMBER_PLAN_BENEFITS none applied plan=${plan?.name ?: member.planName} priceLevel=${member.priceLevel ?: plan?.priceLevel ?: "(none)"}",
        )
    }
}
