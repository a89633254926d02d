/*
 * Fetches held-sale summaries for a venue and operator and accepts several response shapes.
 */
package com.veltevel.data.api

internal fun HeldSaleApi.listHeldSales(venueId: String, operatorId: String): HeldSaleApi.ListResult {
  val query = linkedMapOf(
    "venue_id" to venueId,
    "operator_id" to operatorId
  )
  val (code, obj, errMsg) = get("held-sale/list", query)
  if (errMsg != null) return HeldSaleApi.ListResult(false, emptyList(), code, errMsg)
  val arr =
    HeldSaleApi.findArray(obj, "held_sales", "heldSales", "sales", "items", "data")
  val out = mutableListOf<HeldSaleApi.Summary>()
  if (arr != null) {
    for (i in 0 until arr.length()) {
      // Elements for which parseSummary returns null are dropped rather than failing the list.
      HeldSaleApi.parseSummary(arr.optJSONObject(i))?.let { out.add(it) }
    }
  }
  // Single-object response fallback.
  if (out.isEmpty()) {
    // This runs when there is no array or no entry parsed, so a bare object response still yields
    // one summary.
    val single = HeldSaleApi.unwrap(obj)
    HeldSaleApi.parseSummary(single)?.let { out.add(it) }
  }
  // Success is reported even when the list is empty.
  return HeldSaleApi.ListResult(true, out, code, null)
}
