/*
 * Static entry points that build this package's Logger2 and Leveler but return them as the logging
 * package's Logger2 and Levelable types.
 */
package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.Levels
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.Logger3

class LoggerFactory {

    companion object {

        /**
         * Callers see only the Logger2 interface, not the Logger2 class of this package.
         */
        fun createLogger(
            scope: LogScope,
            baseTag: String,
            tag: String?,
            level: Int,
            delegate: Logger3,
        ): Logger2 {
            // A null tag is passed on as an empty string.
            return io.renbeza.client.meta.log.Logger2.newLogger(scope, baseTag, tag ?: "", level, delegate)
        }

        fun createLevels(levels: Levels, level: Int): Levelable {
            return Leveler(levels, level)
        }

    }

}
