/*
 * Builds a plain Bundle through the prefixed put methods, and applyTo adds its entries to an
 * Intent's extras and hands back the same bundle.
 */
package io.renbeza.client.meta.bundle2

import android.content.Intent
import android.os.Bundle
import io.renbeza.client.meta.logging.Logger2

@Suppress("unused")
class IntentBundleBuilder(bundle: Bundle? = null, prefix: String = "", log: Logger2? = null)
    : BundleBuilder<Bundle>(bundle, prefix, log) {

    override fun createBundle(): Bundle = Bundle()

    fun applyTo(intent: Intent): Bundle {
        intent.putExtras(bundle)
        return bundle
    }

}
