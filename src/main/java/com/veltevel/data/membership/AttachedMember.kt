/*
 * Holds one member's details; only id, fullName and status are non-null.
 */
package com.veltevel.data.membership

data class AttachedMember(
    val id: String,
    val fullName: String,
    val memberNumber: String?,
    val planName: String?,
    val membershipPlanId: String?,
    val photoUrl: String?,
    val status: String,
    val expiryDate: String?,
)
