package com.veltevel

import com.veltevel.data.db.AppDatabase

/** Returns current product count in the local catalog. */
private suspend fun catalogCount(db: AppDatabase): Int =
    db.productDao().getCount()
