/*
 * Two sync priorities; declaration order makes NORMAL's ordinal lowest.
 */
package com.veltevel.compliance.journal

enum class SyncPriority { NORMAL, IMMEDIATE }
