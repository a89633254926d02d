/*
 * Opens a table for the venue and name through tableRepo and returns its header.
 */
package com.veltevel

import com.veltevel.data.repositories.TableServiceRepository

internal suspend fun TablesActivity.openTableHeader(venueId: String, name: String): TableServiceRepository.TableHeader =
    tableRepo.openTable(venueId, name)
