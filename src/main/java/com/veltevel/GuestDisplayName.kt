/*
 * Joins the first and last name, and trimming removes the space when either one is empty.
 */
package com.veltevel

import com.veltevel.data.api.ElinaEposClient

private fun guestDisplayName(g: ElinaEposClient.Guest): CharSequence =
    "${g.firstName} ${g.lastName}".trim()
