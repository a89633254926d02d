package com.veltevel

import com.veltevel.data.repositories.TableServiceRepository

/** Fetches stored sale bill lines. */
internal suspend fun fetchTableBillResult(
    activity: TablesActivity,
    ssuuid: String,
): Pair<List<TableServiceRepository.TableBillLine>, Double>? =
    activity.tableRepo.fetchStoredSaleForBill(ssuuid)
