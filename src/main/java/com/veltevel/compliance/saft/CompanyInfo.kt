/*
 * Holds the organisation number and name identifying the company in a SAF-T export.
 */
package com.veltevel.compliance.saft

data class CompanyInfo(
    val orgNumber: String,
    val name: String
)
