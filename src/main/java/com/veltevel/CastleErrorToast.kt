package com.veltevel

import android.widget.Toast
import com.veltevel.data.log.TillToast

internal class CastleErrorToast(private val activity: MainActivity, private val e: Exception) : () -> Unit {
    override fun invoke() {
        // Long toast, with fixed text when the exception message is null.
        TillToast.show(activity, e.message ?: "Castle Pay error", Toast.LENGTH_LONG)
    }
}
