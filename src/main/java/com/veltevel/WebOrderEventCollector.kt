/*
 * Turns each web order event into a toast that names the order by its external reference, or by
 * its local id when that is null. Prepaid orders point to Manager → Online orders, while other
 * orders say to pay there. A request for payment on the device adds a pay-on-device note.
 */
package com.veltevel

import com.veltevel.data.log.TillToast
import com.veltevel.data.online.OnlineOrderPayloadMapper
import com.veltevel.localapi.WebOrderEvent

import kotlinx.coroutines.flow.FlowCollector

class WebOrderEventCollector(
    private val activity: MainActivity,
) : FlowCollector<WebOrderEvent> {
    override suspend fun emit(event: WebOrderEvent) {
        val paid = OnlineOrderPayloadMapper.isPrepaid(event.payload)
        val ref = event.externalRef ?: event.localOrderId
        val msg = buildString {
            append("Online order: ")
            append(ref)
            if (paid) append(". Paid online — Manager → Online orders.")
            else append(". Manager → Online orders to pay.")
            if (event.requestPaymentOnDevice) {
                append(" Pay on device when ready.")
            }
        }
        TillToast.show(activity, msg, 1)
    }
}
