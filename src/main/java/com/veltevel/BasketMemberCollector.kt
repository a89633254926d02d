package com.veltevel

import com.veltevel.databinding.ViewBasketEmbeddedBinding

/** Observes attached member for the embedded basket member row. */
suspend fun MainActivity.collectBasketMember(basketBinding: ViewBasketEmbeddedBinding) {
    // Rebinds the row on every emission and returns only when collection ends or is cancelled.
    viewModel.attachedMember.collect { member ->
        bindBasketMemberRow(basketBinding.basketMemberAttached, member)
    }
}
