/*
 * Room entity for a department in table "departments", keyed by id, optionally linked to a group
 * by departmentGroupId.
 */
package com.veltevel.data.entities

import androidx.room.Entity

@Entity(tableName = "departments", primaryKeys = ["id"])
data class Department(
    val id: String,
    val name: String,
    val departmentGroupId: String? = null,
    val color: String? = null,
    val sortOrder: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
