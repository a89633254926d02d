package io.renbeza.client.meta.log

import io.renbeza.client.meta.logging.Levelable
import io.renbeza.client.meta.logging.Levels
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.Logger3

class LoggerFactory {

    companion object {

        /**
         * Callers see only the Logger2 interface, not ScopedLogger.
         */
        fun createLogger(
            scope: LogScope,
            baseTag: String,
            tag: String?,
            level: Int,
            delegate: Logger3,
        ): Logger2 {
            return ScopedLogger(scope, baseTag, tag, level, delegate)
        }

        /**
         * Likewise exposes a Leveler only through Levelable.
         */
        fun createLevels(levels: Levels, level: Int): Levelable {
            return Leveler(levels, level)
        }

    }

}
