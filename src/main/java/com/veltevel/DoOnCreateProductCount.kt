/*
 * Reads the local product count, treating any failure as zero products.
 */
package com.veltevel

import com.veltevel.data.db.AppDatabase

internal suspend fun TillIdActivity.doOnCreateProductCount(): Int = try { AppDatabase.getInstance(applicationContext).productDao().getCount() } catch (_: Throwable) { 0 }
