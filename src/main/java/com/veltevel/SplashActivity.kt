/*
 * Shows the branded splash layout, then after SPLASH_MS (800 ms) on the main looper starts
 * TillIdActivity and finishes itself. The pending start is removed in onDestroy, so a destroyed
 * splash never launches the next screen.
 */
package com.veltevel

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.databinding.ActivitySplashBinding
import com.veltevel.ui.VenueBranding

/** Launcher: shows the venue-branded wordmark, then hands over to the boot router (TillIdActivity). */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The isFinishing check skips the hand-over when the user has already left the splash before
     * the delay ran out.
     */
    private val next = Runnable {
        if (!isFinishing) {
            startActivity(Intent(this, TillIdActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        VenueBranding.applyActivity(this)
        // Posted only after the layout and branding are applied, so the wordmark stays on screen
        // for the whole delay.
        handler.postDelayed(next, SPLASH_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(next)
        super.onDestroy()
    }

    companion object {
        private const val SPLASH_MS = 800L
    }
}
