/*
 * Counts down 30 seconds on screen in the activity's lifecycle scope, showing 30 down to 1, and
 * the returned Job lets the caller stop it early.
 */
package com.veltevel.ui

import android.app.Dialog
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.veltevel.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val PHONE_CAPTURE_TIMEOUT_SEC = 30

fun AppCompatActivity.startPhoneCaptureCountdown(
    dialog: Dialog,
    countdownView: TextView,
    onTimeout: () -> Unit
): Job = lifecycleScope.launch {
    var left = PHONE_CAPTURE_TIMEOUT_SEC
    while (isActive && dialog.isShowing && left > 0) {
        countdownView.text = getString(R.string.phone_capture_countdown, left)
        delay(1000L)
        left--
    }
    // If the dialog is dismissed or the Job is cancelled, the loop ends without firing onTimeout.
    if (isActive && dialog.isShowing) {
        onTimeout()
    }
}
