package com.veltevel.data.prefix

/** Splits a scanned code into the venue prefix rule it starts with and the value after it. */
object PrefixParser {

    /**
     * [raw] is the scan without the device suffix. When [matched], [rule] is the rule whose prefix
     * the scan starts with and [value] is the rest; otherwise [value] equals [raw].
     */
    data class Result(
        val raw: String,
        val matched: Boolean,
        val rule: PrefixRule?,
        val value: String,
    )

    /** Drops what a scanner appends after the code (Enter, Tab, line feeds) and outer spaces. */
    fun stripDeviceSuffix(scanned: String): String = scanned.trimEnd('\r', '\n', '\t').trim()

    /** The longest matching prefix wins, compared case-insensitively. */
    fun parse(scanned: String, rules: List<PrefixRule>): Result {
        val raw = stripDeviceSuffix(scanned)
        val rule = rules
            .filter { it.prefix.isNotEmpty() && raw.startsWith(it.prefix, ignoreCase = true) }
            .maxByOrNull { it.prefix.length }
            ?: return Result(raw = raw, matched = false, rule = null, value = raw)
        return Result(raw = raw, matched = true, rule = rule, value = raw.substring(rule.prefix.length).trim())
    }
}
