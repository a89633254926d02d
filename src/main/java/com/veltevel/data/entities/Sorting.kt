/*
 * Defines the Room row stored in sortings; sortingGroupId is optional and defaults to null.
 */
package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sortings")
data class Sorting(
    @PrimaryKey val id: String,
    val name: String,
    val sortOrder: Int = 0,
    val sortingGroupId: String? = null
)
