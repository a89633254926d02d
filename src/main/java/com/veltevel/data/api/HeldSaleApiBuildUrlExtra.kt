/*
 * Formats one map entry as an encoded "&key=value" query fragment.
 */
package com.veltevel.data.api

private fun buildUrlExtra(entry: Map.Entry<String, String>): CharSequence {
  return "&" + HeldSaleApi.encodeQuery(entry.key) + "=" + HeldSaleApi.encodeQuery(entry.value)
}
