/*
 * Keeps the basket dialog's attached member row in step with a member flow, passing each emission,
 * null included, straight to the row binder.
 */
package com.veltevel

import com.veltevel.data.membership.AttachedMember
import com.veltevel.databinding.DialogBasketBinding

import kotlinx.coroutines.flow.FlowCollector

internal class BasketMemberCollector(
    private val activity: MainActivity,
    private val binding: DialogBasketBinding
) : FlowCollector<AttachedMember?> {

    override suspend fun emit(value: AttachedMember?) {
        activity.bindBasketMemberRow(binding.basketMemberAttached, value)
    }
}
