/*
 * A no-op callback for places that require an onFinished action.
 */
package com.veltevel.postsale

private object RunPostSaleFlowEmptyCallback : () -> Unit {
    override fun invoke() {}
}
