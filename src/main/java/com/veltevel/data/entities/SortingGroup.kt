/*
 * Defines the Room row stored in sorting_groups, with sortOrder defaulting to zero.
 */
package com.veltevel.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sorting_groups")
data class SortingGroup(
    @PrimaryKey val id: String,
    val name: String,
    val sortOrder: Int = 0
)
