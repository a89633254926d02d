package com.veltevel.data.prefs

/**
 * Till hardware profile, parsed from API values.
 */
enum class TillHardwareType(val apiValue: String) {
    NONE("none"),
    SUNMI("sunmi"),
    ECLINE("ecline"),
    /** Same as [ECLINE], plus a built-in rear screen. */
    ECLINE_REAR_SCREEN("ecline_rear_screen");

    val isEcline: Boolean get() = this == ECLINE || this == ECLINE_REAR_SCREEN

    val hasBuiltInRearScreen: Boolean get() = this == ECLINE_REAR_SCREEN

    /** All E-Cline variants have an onboard cash drawer. */
    val hasOnboardCashDrawer: Boolean get() = isEcline

    /** Landscape product grid columns (null = use default). */
    val landscapeProductColumns: Int? get() =
        when (this) {
            // Both E-Cline variants use 11 columns; every other type uses the default.
            ECLINE,
            ECLINE_REAR_SCREEN -> 11
            else -> null
        }

    companion object {
        fun fromApi(raw: String?): TillHardwareType {
            // Unifies separators before matching; e.g. "EC-Line Rear Screen" becomes
            // "ec_line_rear_screen", which maps to ECLINE_REAR_SCREEN.
            val s = raw?.trim()?.lowercase()
                ?.replace('-', '_')
                ?.replace(' ', '_')
                ?.replace("__", "_")
                .orEmpty()
            // Never returns null; null, blank or unknown input gives NONE.
            return when (s) {
                "ecline", "e_cline", "ec_line" -> ECLINE
                "ecline_rear_screen",
                "ecline_rearscreen",
                "ecline_rear",
                "ec_line_rear_screen",
                "eclinerearscreen" -> ECLINE_REAR_SCREEN
                else -> entries.firstOrNull { it.apiValue == s } ?: NONE
            }
        }
    }
}
