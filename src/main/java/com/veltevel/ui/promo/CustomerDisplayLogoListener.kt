/*
 * Coil request listener that changes logo visibility when loading ends: it hides one view on error
 * and shows another on success.
 */
package com.veltevel.ui.promo

import android.view.View
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

internal class CustomerDisplayLogoListener(
    private val errorLogo: ImageView,
    private val successLogo: ImageView,
) : ImageRequest.Listener {
    /**
     * Start and cancel leave both views unchanged.
     */
    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}

    override fun onError(request: ImageRequest, result: ErrorResult) {
        errorLogo.visibility = View.GONE
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        successLogo.visibility = View.VISIBLE
    }
}
