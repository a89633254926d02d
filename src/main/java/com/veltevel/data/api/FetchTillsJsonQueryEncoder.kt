/*
 * Turns a map entry into a UTF-8 percent-encoded key=value query fragment.
 */
package com.veltevel.data.api

import java.net.URLEncoder

private val FetchTillsJsonQueryEncoder: (Map.Entry<String, String>) -> CharSequence = { (k, v) ->
    URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
}
