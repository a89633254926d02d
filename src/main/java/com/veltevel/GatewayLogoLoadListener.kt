/*
 * Coil listener that hides one image view when the request fails and shows another when it
 * succeeds.
 */
package com.veltevel

import android.view.View
import android.widget.ImageView
import coil.request.ImageRequest

internal class GatewayLogoLoadListener(
    private val logoOnError: ImageView,
    private val logoOnSuccess: ImageView,
) : ImageRequest.Listener {

    override fun onError(request: ImageRequest, result: coil.request.ErrorResult) {
        // GONE also frees the view's layout space, unlike INVISIBLE.
        logoOnError.visibility = View.GONE
    }

    override fun onSuccess(request: ImageRequest, result: coil.request.SuccessResult) {
        logoOnSuccess.visibility = View.VISIBLE
    }
}
