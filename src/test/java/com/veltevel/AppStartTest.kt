/*
 * Checks that the installed application class is FlintApplication and that the launcher intent
 * opens the splash screen. It then checks that the splash screen, after one second of main-looper
 * time, starts the till setup screen.
 */
package com.veltevel

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationStartsAndTheLauncherHandsOverToTillSetup() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FlintApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The splash hands over on the main looper, so looper time must pass before a next started
        // activity exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(TillIdActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
