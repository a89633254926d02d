package com.veltevel.data

import android.content.Context

/**
 * Counts main screen load failures within a short time window to detect a crash loop.
 */
object TillCrashGuard {
    private const val PREFS = "haze_crash_guard"
    private const val KEY_COUNT = "main_fail_count"
    private const val KEY_LAST_MS = "main_fail_last_ms"
    private const val WINDOW_MS = 90_000L
    private const val LOOP_THRESHOLD = 4

    /** Records a failure; the count restarts at 1 when the previous one is older than [WINDOW_MS]. */
    fun recordMainLoadFailure(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = p.getLong(KEY_LAST_MS, 0L)
        // On first use last is 0, so the count starts at 1. The window runs from the previous
        // failure, so failures under 90 s apart keep chaining.
        val nextCount = if (now - last > WINDOW_MS) 1 else p.getInt(KEY_COUNT, 0) + 1
        // commit writes synchronously, so the count is stored before a crash can end the process.
        p.edit()
            .putInt(KEY_COUNT, nextCount)
            .putLong(KEY_LAST_MS, now)
            .commit()
    }

    /** True when the last failure is within [WINDOW_MS] and at least [LOOP_THRESHOLD] were counted. */
    fun isLooping(context: Context): Boolean {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = p.getLong(KEY_LAST_MS, 0L)
        // A stale last failure reports no loop without resetting the stored count.
        if (System.currentTimeMillis() - last > WINDOW_MS) return false
        return p.getInt(KEY_COUNT, 0) >= LOOP_THRESHOLD
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
