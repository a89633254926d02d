package com.veltevel.data.membership

/**
 * A member catalog id is usable when it is non-empty after trimming and not the literal "null".
 */
fun isValidMemberCatalogId(raw: String?): Boolean {
    // The string "null" in any case counts as no id.
    val s = raw?.trim().orEmpty()
    return s.isNotEmpty() && !s.equals("null", ignoreCase = true)
}

/** True when the attached member carries a valid catalog [AttachedMember.id]. */
fun AttachedMember?.isAssignedForBasket(): Boolean = this != null && isValidMemberCatalogId(id)
