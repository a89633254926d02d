package com.veltevel.compliance.journal

import java.math.BigDecimal

/** Subtotal for one article group: how many items and their total amount. */
data class ArticleGroupTotal(
    val groupId: String,
    val count: Int,
    val amount: BigDecimal,
)
