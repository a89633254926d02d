package com.veltevel.compliance.journal

/**
 * Event-type tokens for journal events.
 *
 * Kept in one place so every emitter uses the same spelling; a typo in a
 * constant name becomes a compile error instead of a silently different token.
 */
object JournalEventType {
    /**
     * Each value spells its constant's name. Renaming a constant leaves the emitted token
     * unchanged, but editing a string changes the token for every emitter at once.
     */
    const val SALE = "SALE"
    const val VOID = "VOID"
    const val RETURN = "RETURN"
    const val ADMIN = "ADMIN"
    const val X_REPORT = "X_REPORT"
    const val Z_REPORT = "Z_REPORT"
    const val DRAWER_OPEN = "DRAWER_OPEN"
    const val NO_SALE = "NO_SALE"
    const val TRAINING_TOGGLE = "TRAINING_TOGGLE"
    const val DATABASE_RESET = "DATABASE_RESET"
    const val SIGN_IN = "SIGN_IN"
    const val SIGN_OUT = "SIGN_OUT"
    const val AUDIT_EXPORT = "AUDIT_EXPORT"
    const val CHAIN_GAP = "CHAIN_GAP"
    const val REPROVISION = "REPROVISION"
    const val SYSTEM_RESET = "SYSTEM_RESET"
    const val CANCELLED = "CANCELLED"
    const val PRICE_OVERRIDE = "PRICE_OVERRIDE"
    const val TABLE_OPEN = "TABLE_OPEN"
    const val TABLE_BILL_PRINT = "TABLE_BILL_PRINT"
    const val TABLE_Z_VOID = "TABLE_Z_VOID"
}
