package com.veltevel.data.prefix

import com.veltevel.data.repositories.TableServiceRepository

/**
 * Finds the open table a scanned code stands for: the table QR (".../table/{ssuuid}", built by
 * TableServiceRepository), a bare ssuuid, or the table's name (case-insensitive).
 */
object PrefixTableMatcher {

    fun match(
        tables: List<TableServiceRepository.StoredSaleItem>,
        scanned: String,
    ): TableServiceRepository.StoredSaleItem? {
        val value = PrefixParser.stripDeviceSuffix(scanned)
        if (value.isEmpty()) return null
        val fromUrl = value.substringAfterLast("/table/", "").substringBefore('?').trim('/')
        val key = fromUrl.ifEmpty { value }
        return tables.firstOrNull { it.ssuuid.equals(key, ignoreCase = true) }
            ?: tables.firstOrNull { it.name.trim().equals(value, ignoreCase = true) }
    }
}
