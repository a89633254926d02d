/*
 * Stores StaffUser values as Room rows and converts between the two; only the entity has syncedAt.
 */
package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.veltevel.data.api.StaffUser

@Entity(tableName = "staff_users")
data class StaffUserEntity(
    @PrimaryKey val id: String,
    val fullName: String,
    val email: String,
    val role: String,
    val venueId: String?,
    val posPin: String,
    val syncedAt: Long = System.currentTimeMillis()
) {
    /**
     * Arguments are positional, so they must match StaffUser's constructor order.
     */
    fun toStaffUser() = StaffUser(id, fullName, email, role, venueId, posPin)
}

/**
 * syncedAt is omitted, so it takes the current time.
 */
fun StaffUser.toEntity() = StaffUserEntity(id, fullName, email, role, venueId, posPin)
