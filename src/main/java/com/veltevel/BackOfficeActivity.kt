/*
 * Shows a back-office web page in a WebView with a back button that closes the screen. The address
 * is the intent extra when it is present and non-blank, otherwise the stored base URL, otherwise a
 * fixed default address.
 */
package com.veltevel

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.veltevel.data.prefs.SyncTokenStore
import com.veltevel.databinding.ActivityBackOfficeBinding

class BackOfficeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBackOfficeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBackOfficeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.webView.webViewClient = WebViewClient()
        // JavaScript and DOM storage are turned on so that script-driven pages can run and keep
        // local state.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // Trimming turns a whitespace-only extra into a blank string, which takeIf then maps to
        // null so the stored base URL is used instead.
        val initial = intent.getStringExtra(EXTRA_INITIAL_URL)
            ?.trim()?.trimEnd()?.takeIf { it.isNotBlank() }
        val baseUrl = SyncTokenStore(this).baseUrl?.trim()?.trimEnd()?.takeIf { it.isNotBlank() }
        // Example: with no extra and a stored base URL of only spaces, both values are null and
        // the fixed default address loads.
        binding.webView.loadUrl(initial ?: baseUrl ?: "https://backoffice.example")
    }

    companion object {
        /**
         * Key of the intent extra that callers set to open a specific page instead of the base
         * URL.
         */
        const val EXTRA_INITIAL_URL = "extra_initial_url"
    }
}
