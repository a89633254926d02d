/*
 * Room entity for a department group in table "department_groups", keyed by id.
 */
package com.veltevel.data.entities

import androidx.room.Entity

@Entity(tableName = "department_groups", primaryKeys = ["id"])
data class DepartmentGroup(
    val id: String,
    val name: String,
    val color: String? = null,
    val sortOrder: Int = 0
)
