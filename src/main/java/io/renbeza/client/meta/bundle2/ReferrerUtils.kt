/*
 * Turns maps and intent extras into PersistableBundles through a temporary BundleStore, and finds
 * a referrer Uri for an activity, intent or bundle. The lookup prefers the parcelable
 * EXTRA_REFERRER and falls back to parsing EXTRA_REFERRER_NAME. When PWA_KEY holds non-blank text,
 * it replaces the scheme.
 */
package io.renbeza.client.meta.bundle2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.BadParcelableException
import android.os.BaseBundle
import android.os.Bundle
import android.os.PersistableBundle

const val PWA_KEY = "pwa"

fun mapToBundle(map: Map<*, *>?): PersistableBundle {
    return BundleStore().let {
        it.put("_", map)
        // If the store holds no bundle under "_", an empty bundle is returned instead of null.
        it.bundle.getPersistableBundle("_") ?: PersistableBundle()
    }
}
fun extrasBundle(intent: Intent?): PersistableBundle? {
    return BundleStore().let {
        it.put("_", intent?.extras)
        // Unlike mapToBundle, this returns null when the store holds nothing under "_".
        it.bundle.getPersistableBundle("_")
    }
}

fun Activity?.referrerFromActivity(): Uri? {
    // The intent extras are checked first, and Activity.referrer is used only when they give no
    // referrer.
    return this?.intent?.referrerFromIntent() ?: this?.referrer
}

fun BaseBundle?.referrerFromBundle(): Uri? {
    val bundle = this
    return try {
        // Only a Bundle can hold the parcelable form. A PersistableBundle goes straight to the
        // string extra.
        val success: Uri? = (bundle as? Bundle)
                ?.getParcelable(Intent.EXTRA_REFERRER)
        if (success == null) {
            bundle
                    ?.getString(Intent.EXTRA_REFERRER_NAME)
                    ?.let(Uri::parse)
        } else {
            success
        }
    } catch (e: BadParcelableException) {
        // A referrer that cannot be unmarshalled counts as no referrer.
        null
    }?.let { referrer ->
        // A non-blank "pwa" extra switches the referrer to the android-pwa scheme.
        if (bundle?.getString(PWA_KEY)?.isNotBlank() == true) {
            // Only the scheme changes, and the authority, path and query are kept.
            referrer.buildUpon().scheme("android-pwa").build()
        } else {
            referrer
        }
    }
}

fun extrasOrEmpty(intent: Intent?): PersistableBundle {
    // This gives an empty bundle where extrasBundle would return null.
    return extrasBundle(intent) ?: PersistableBundle()
}

fun Intent?.referrerFromIntent(): Uri? {
    return this?.extras?.referrerFromBundle()
}
