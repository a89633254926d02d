/*
 * Runs a test room lookup against an Elina EPOS endpoint with the given URL and credentials, then
 * writes the outcome into the config dialog on the UI thread, turning the test button back on
 * whether the call succeeds, fails or throws.
 */
package com.veltevel

import com.veltevel.data.api.ElinaEposClient
import com.veltevel.databinding.DialogElinaConfigBinding

internal suspend fun testElinaConfig(
    activity: MainActivity,
    url: String,
    testUser: String,
    testPass: String,
    binding: DialogElinaConfigBinding,
) {
    try {
        val client = ElinaEposClient(activity, url, testUser, testPass)
        // A blank test-name field falls back to the fixed sample surname, so the lookup never
        // sends an empty name.
        val lastName = binding.elinaTestNameInput.text.toString().trim().ifEmpty { "aSampleGuest" }
        val result = client.verifyRoom("Name", lastName)
        activity.runOnUiThread {
            binding.btnElinaTest.isEnabled = true
            // Success with reservations, success with none, and failure each get their own text; a
            // failure without a message shows Unknown.
            binding.elinaTestResult.text = if (result.success && result.reservations.isNotEmpty()) {
                "OK: ${result.reservations.size} reservation(s) for $lastName"
            } else if (result.success) {
                "OK but no rooms found for $lastName"
            } else {
                "Error: ${result.errorMessage ?: "Unknown"}"
            }
        }
    } catch (e: Exception) {
        activity.runOnUiThread {
            binding.btnElinaTest.isEnabled = true
            binding.elinaTestResult.text = "Error: ${e.message}"
        }
    }
}
