/*
 * Formats a plan as name, price level and id, showing (none) for nulls.
 */
package com.veltevel.ui

import com.veltevel.data.membership.MembershipPlan

internal fun membershipPlanSummary(plan: MembershipPlan): String =
    "${plan.name}:level=${plan.priceLevel ?: "(none)"}:id=${plan.priceLevelId ?: "(none)"}"
