/*
 * Digest-keyed cache in han_digest_cache: upsert overwrites a row whose key conflicts, and
 * findByDigest returns the matching row or null.
 */
package com.veltevel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltevel.data.entities.HanDigestEntity

@Dao
interface HanDigestDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: HanDigestEntity)

    @Query("SELECT * FROM han_digest_cache WHERE digest = :digest LIMIT 1")
    suspend fun findByDigest(digest: String): HanDigestEntity?
}
