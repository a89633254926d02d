/*
 * Collects web order events until the flow ends and shows each one as a toast.
 */
package com.veltevel

import com.veltevel.localapi.WebOrderBridge

suspend fun collectWebOrderEvents(activity: MainActivity) {
    WebOrderBridge.events.collect(WebOrderEventCollector(activity))
}
