/*
 * Percent-encodes one map entry as a UTF-8 key=value query pair.
 */
package com.veltevel.data.api

import java.net.URLEncoder

private val FetchConfigQueryEncoder: (Map.Entry<String, String>) -> CharSequence = { (k, v) ->
    URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
}
