/*
 * Value holding one web order as carried by WebOrderBridge's events.
 */
package com.veltevel.localapi

import org.json.JSONObject

data class WebOrderEvent(
    val localOrderId: String,
    val externalRef: String?,
    val payload: JSONObject,
    val requestPaymentOnDevice: Boolean
)
