package com.veltevel.data.entities

/**
 * Unlike Department, carries no timestamps; sortOrder defaults to 0.
 */
data class DepartmentGroup(
    val id: String,
    val name: String,
    val color: String? = null,
    val sortOrder: Int = 0
)
