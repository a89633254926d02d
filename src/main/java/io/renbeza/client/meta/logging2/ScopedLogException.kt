/*
 * Queued log event that carries the scope, tag and extra values beside the message, args and
 * throwable held by `LogError`.
 */
package io.renbeza.client.meta.logging2

import io.renbeza.client.meta.log.LogError
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag

class ScopedLogException(
        val scope:LogScope,
        val tag: LogTag,
        message:String,
        throwable: Throwable?,
        args: Array<out Any?>,
        val values:Map<String, Any?>?
): LogError(message, args, throwable)
