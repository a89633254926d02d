package com.veltevel.ui

/** Outcome of attaching a modifier. */
enum class ModifierAttachResult {
    Success,
    NeedsParent,
    UnavailableAtPriceLevel,
}
