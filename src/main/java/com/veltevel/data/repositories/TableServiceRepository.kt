package com.veltevel.data.repositories

private const val DEFAULT_SINCE = "2000-01-01T00:00:00.000Z"
private const val STORED_SALES_MAX_ATTEMPTS = 3
private const val STORED_SALES_RETRY_DELAY_MS = 1800L

// Error messages that point to a temporary backend state rather than a real failure.
private fun isTransientStoredSalesError(e: Throwable): Boolean {
    val m = (e.message ?: "").lowercase()
    // A null message never counts as transient; matching is case-insensitive.
    return "deployment" in m || "redeploy" in m || "does not exist" in m
}
