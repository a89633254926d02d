package com.veltevel.compliance.receipts

/**
 * Border style for printed receipt variants.
 */
enum class BorderStyle {
    DASHED,
    NONE
}
