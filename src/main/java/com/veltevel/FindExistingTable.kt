/*
 * Asks tableRepo for an open table matching the venue and name; the result may be null.
 */
package com.veltevel

import com.veltevel.data.repositories.TableServiceRepository

internal suspend fun TablesActivity.findExistingTable(venueId: String, name: String): TableServiceRepository.StoredSaleItem? =
    tableRepo.findOpenTableByName(venueId, name)
