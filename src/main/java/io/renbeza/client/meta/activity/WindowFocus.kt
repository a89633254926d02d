package io.renbeza.client.meta.activity

import android.app.Activity
import android.view.View

/**
 * Default reason of the component, class and focus requests of [ActivityTasks].
 */
const val DEFAULT_COMPONENT_REASON = "__188f9506cf887fb3db1683d91d279ff129c4213a3e7f3b7b483a445ed8599628__"


/**
 * Default reason of [ActivityTasks.moveToBack].
 */
const val DEFAULT_ACTIVITY_REASON = "__138e473b472e55238a6d3ed01767d0445aab6824e341ee483432f4455d628f71__"


/**
 * Requests focus for this activity.
 *
 * @return true if the activity window already has focus or its content view took the focus; false otherwise, if
 * this is null, or if an exception occurred.
 */
fun Activity?.requestWindowFocus(): Boolean = try {
    this?.run {
        // Existing focus counts as success. Otherwise the content view's requestFocus result is
        // used, and false if the view is missing.
        if (!hasWindowFocus()) findViewById<View?>(android.R.id.content)?.requestFocus() ?: false else true
    }
} catch (e: Throwable) {
    // Any throwable becomes null, which the elvis below turns into false.
    null
} ?: false
