/*
 * Returns how many products are stored in the local app database.
 */
package com.veltevel

import com.veltevel.data.db.AppDatabase

internal suspend fun LoginActivity.countProducts(): Int {
    val db = AppDatabase.getInstance(applicationContext)
    return db.productDao().getCount()
}
