/*
 * Maps numbered login preset slots to staff user ids, with one preference key per slot built from
 * a fixed prefix and the index, so slot 3 is stored under "slot_user_3".
 */
package com.veltevel.data.prefs

import android.content.Context

/** Stores which staff user is assigned to each login preset slot. */
class LoginPresetSlotStore(context: Context) {
    private val prefs = context.getSharedPreferences("login_preset_slots", Context.MODE_PRIVATE)

    fun getUserId(slotIndex: Int): String? =
        prefs.getString(key(slotIndex), null)?.takeIf { it.isNotBlank() }

    /**
     * Null or blank ids clear the slot, and other ids are trimmed before saving.
     */
    fun setUserId(slotIndex: Int, userId: String?) {
        if (!userId.isNullOrBlank()) {
            prefs.edit().putString(key(slotIndex), userId.trim()).apply()
        } else {
            prefs.edit().remove(key(slotIndex)).apply()
        }
    }

    private fun key(slotIndex: Int) = "$KEY_PREFIX$slotIndex"

    companion object {
        const val SLOT_COUNT = 10
        private const val KEY_PREFIX = "slot_user_"
    }
}
