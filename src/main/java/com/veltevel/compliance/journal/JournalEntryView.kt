package com.veltevel.compliance.journal

import com.veltevel.compliance.crypto.KeyProtectionTier
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime

/** Read-only view of one journal entry. */
data class JournalEntryView(
    val sequenceNumber: Long,
    val transactionId: String,
    val registerId: String,
    val date: LocalDate,
    val time: LocalTime,
    val totalIncVat: BigDecimal,
    val totalExVat: BigDecimal,
    val employeeId: String,
    val lineItems: List<JournalLineItem>,
    val payments: List<JournalPayment>,
    val signature: String,
    val keyTier: KeyProtectionTier,
    val isVoid: Boolean,
    val isTrainingMode: Boolean,
    val isReturn: Boolean,
    val isReprint: Boolean,
    val drawerOpened: Boolean,
    val hasDiscount: Boolean,
    val discountAmount: BigDecimal,
)
