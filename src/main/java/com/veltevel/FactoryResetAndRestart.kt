/*
 * Resets the till through TillFactoryReset, then closes this activity and starts a fresh setup
 * screen.
 */
package com.veltevel

import com.veltevel.data.TillFactoryReset

internal suspend fun MainActivity.factoryResetAndRestart() {
    TillFactoryReset.performFullReset(applicationContext)
    finish()
    startActivity(
        TillIdActivity.freshSetupIntent(this, false),
    )
}
