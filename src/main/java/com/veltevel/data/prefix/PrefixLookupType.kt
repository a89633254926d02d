package com.veltevel.data.prefix

/** What a scanned code that starts with a venue prefix is looked up as. */
enum class PrefixLookupType(val apiValue: String) {
    MEMBER("member"),
    TABLE("table"),
    PRODUCT("product"),
    VOUCHER("voucher");

    companion object {
        /** Case-insensitive; unknown or blank values give null. */
        fun fromApi(raw: String?): PrefixLookupType? {
            val s = raw?.trim()?.lowercase().orEmpty()
            if (s.isEmpty()) return null
            return entries.firstOrNull { it.apiValue == s || it.name.lowercase() == s }
        }
    }
}
