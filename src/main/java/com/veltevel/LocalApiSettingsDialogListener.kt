/*
 * Dialog button listener that forwards the local API settings controls, the activity, and the
 * clicked dialog and button to MainActivity.onLocalApiSettingsSaved.
 */
package com.veltevel

import com.veltevel.localapi.TillLocalApiPrefs
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Keeps the switches and edit texts themselves rather than their values, so the handler reads
 * whatever the user has entered when the button is pressed.
 */
internal class LocalApiSettingsDialogListener(
    private val prefs: TillLocalApiPrefs,
    private val swEnabled: SwitchMaterial,
    private val swLan: com.google.android.material.switchmaterial.SwitchMaterial,
    private val edApiPort: android.widget.EditText,
    private val edLanPort: android.widget.EditText,
    private val swTunnel: com.google.android.material.switchmaterial.SwitchMaterial,
    private val swWebhook: com.google.android.material.switchmaterial.SwitchMaterial,
    private val edPublicBase: android.widget.EditText,
    private val edApiKey: android.widget.EditText,
    private val edWebhookUrl: android.widget.EditText,
    private val edWebhookSecret: android.widget.EditText,
    private val activity: MainActivity,
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(di: android.content.DialogInterface, which: Int) {
        // The button id is passed on unfiltered, so any button this listener is set on reaches the
        // save handler.
        MainActivity.onLocalApiSettingsSaved(
            prefs,
            swEnabled,
            swLan,
            edApiPort,
            edLanPort,
            swTunnel,
            swWebhook,
            edPublicBase,
            edApiKey,
            edWebhookUrl,
            edWebhookSecret,
            activity,
            di,
            which,
        )
    }
}
