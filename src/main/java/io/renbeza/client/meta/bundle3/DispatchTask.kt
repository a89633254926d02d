/*
 * Handles one received Message for a Dispatcher. The dispatcher's codec decodes it, and a nonzero
 * status is logged and may end processing. Receive times are stored on the dispatcher, and the
 * sequence and error flag go to callbackLockingSender, which returns a latency and a lock flag. A
 * log level is chosen from the status, latency and error. Matched responses go to their own
 * callback, and unmatched ones are logged and dropped unless their level is ERROR. Any other
 * package is logged and handed to callbackReceived.
 */
package io.renbeza.client.meta.bundle3

import android.os.Message
import android.util.Log
import io.renbeza.client.meta.logging.levelOf

/**
 * Decodes, logs and dispatches a message received by a [Dispatcher].
 */
internal class DispatchTask(private val dispatcher: Dispatcher, private val message: Message) : () -> Unit {

    override fun invoke() = execute()

    /**
     * Silences the warning from the also block below, whose parameter sent shadows the outer val
     * sent.
     */
    @Suppress("NAME_SHADOWING")
    fun execute() {
        // decode message
        val package1 = with(dispatcher) { codec.decode(message) }

        // log messages with a status, and drop those flagged as failed
        val status = package1.status
        // A zero status skips this block. Any set bit is logged at ERROR with the status as binary
        // padded to five digits, so 6 becomes sc:00110.
        if (status != 0) {
            // Bit 1 or bit 4 marks the status as system: 5 (101) and 4 (100) qualify, while 2
            // (010) does not.
            val system = (status and 1) == 1 || (status and 4) == 4
            val label = if (system) "__af13dd28ebae0c6672a0855faa3b44dd__" else "__d42c0957c53869011b2fe07fa04b5a53__"
            dispatcher.log.log(Log.ERROR,
                "__893e0d1bf4af2bf97350edbbe23a027c658489acac3b0d5abd73ef7d3fc78689__%s__ff6e60f19582b5666c8a0bfdfc720ad9__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                label, "sc:" + Integer.toBinaryString(status).padStart(5, '0'), message)
            // A system status ends processing here, before any receive time, level or callback is
            // handled.
            if (system) return
        }

        // record receive times
        val sent = System.currentTimeMillis().also { sent ->
            dispatcher.lastReceivedAtMillis = sent
            // lastReceivedAtMillis is set for every message that gets this far, but
            // receivedAtMillis only when isTyped() is false.
            if (!package1.isTyped()) dispatcher.receivedAtMillis = sent
        }

        val error = package1.error
        val session = package1.sequence
        // A latency of 0 means no latency check applies. locked may be null, which the level rule
        // treats like false.
        val (latency, locked) = dispatcher.callbackLockingSender.put(session, error)

        // determine log level of received package
        val latencyCheck = latency != 0L
        // Example: status 0, latency 0 and no error take the level from the package settings,
        // falling back to DEBUG. Status 0 with a nonzero latency, locked true and error true gives
        // WARN.
        var level = when {
            // && binds tighter than ||, so any nonzero status gives ERROR whatever the latency.
            status != 0 || latencyCheck && locked != true && error -> Log.ERROR
            !latencyCheck && !error -> levelOf(package1.settings, Log.DEBUG)
            else -> Log.WARN
        }

        // get log settings
        val logSettings = package1.settings
        // A verbose value in the package settings wins. Without settings, extended output follows
        // the dispatcher option or any nonzero status.
        val extendedLog = logSettings?.verbose ?: (dispatcher.options.isVerbose || status != 0)

        // process response message
        if (package1.isResponse()) {
            // The matcher yields whether the response maps to a pending entry, its timeout and its
            // callback.
            val (isMapping, timeout, callback) = dispatcher.callbackTypeMatcher.matchesValue(package1)
            // A mapping without a callback falls through to the unmatched path below.
            if (isMapping && callback != null) {
                val log = dispatcher.log
                if (log.isLoggable(level)) {
                    val label = package1.settings?.type ?: "__f36d9708457c993fed28d7c54830b7fe__"
                    val event = if (extendedLog) {
                        if (latencyCheck) {
                            log.createEvent("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__4daa15d978b9473562737060047904ae__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                                label, sent - latency, timeout, session, dispatcher.callbackLockingSender, package1, message)
                        } else {
                            log.createEvent("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                                label, timeout, package1, message)
                        }
                    } else if (latencyCheck) {
                        log.createEvent("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__4daa15d978b9473562737060047904ae__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            label, sent - latency, timeout, session, dispatcher.callbackLockingSender, package1)
                    } else {
                        log.createEvent("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s",
                            label, timeout, package1)
                    }

                    if (event != null) log.log(log.tag, level, event)
                }

                // The matched callback takes the response, and the return keeps callbackReceived
                // from also getting it.
                callback.invoke(dispatcher, package1, null)
                return
            }

            // unmatched response
            if (level != Log.ERROR && package1.isLenient()) {
                // Lenient unmatched responses that are not errors drop to VERBOSE, so they are
                // logged only when VERBOSE is loggable.
                level = Log.VERBOSE
            }

            val log = dispatcher.log
            if (log.isLoggable(level)) {
                val label = package1.settings?.type ?: "__f36d9708457c993fed28d7c54830b7fe__"
                val event = if (extendedLog) {
                    if (latencyCheck) {
                        log.createEvent("__0de36140bfc37b39e5999bdafa5686ae__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            label, session, sent - latency, dispatcher.callbackLockingSender, package1, message, isMapping)
                    } else {
                        log.createEvent("__0de36140bfc37b39e5999bdafa5686ae__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                            label, package1, message, isMapping)
                    }
                } else if (latencyCheck) {
                    log.createEvent("__0de36140bfc37b39e5999bdafa5686ae__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        label, session, sent - latency, dispatcher.callbackLockingSender, package1)
                } else {
                    log.createEvent("__0de36140bfc37b39e5999bdafa5686ae__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        label, package1)
                }

                if (event != null) log.log(log.tag, level, event)
            }

            // only erroneous unmatched responses are passed on
            if (level != Log.ERROR) {
                // Non-error unmatched responses stop here and never reach callbackReceived.
                return
            }
            // An erroneous unmatched response, already logged at ERROR above if loggable, is
            // logged again below at the log's own level rather than ERROR.
            level = dispatcher.log.level
        }

        // log received package
        val log = dispatcher.log
        if (log.isLoggable(level)) {
            val event = if (extendedLog) {
                if (latencyCheck) {
                    log.createEvent("__0070c88e8c80c69173722e3669652a6c__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        session, sent - latency, dispatcher.callbackLockingSender, package1, message)
                } else {
                    log.createEvent("__65d6aab098e68d9f6cbb8c3422002c78__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        package1, message)
                }
            } else if (latencyCheck) {
                log.createEvent("__0070c88e8c80c69173722e3669652a6c__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    session, sent - latency, dispatcher.callbackLockingSender, package1)
            } else {
                log.createEvent("__65d6aab098e68d9f6cbb8c3422002c78__%s", package1)
            }

            // createEvent can return null, and then nothing is written.
            if (event != null) log.log(log.tag, level, event)
        }

        // call callback
        dispatcher.callbackReceived.invoke(dispatcher, package1, null)
    }

}
