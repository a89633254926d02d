/*
 * Tracks a component's start/stop lifecycle as signed timestamps and derives a State from them.
 * startedAt and stoppedAt each hold 0 when unset, a positive time once finished, or a negated time
 * while that phase is in progress. disposedAt freezes the instance once it is nonzero. The public
 * begin/try/with methods enter a phase and the finish/measure methods complete it. Every read and
 * write of the timestamps goes through the shared lock, which is reentrant, so these methods may
 * call each other and run inside withLock blocks.
 */
package io.renbeza.client.meta.util

import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.logging.Logger2
import java.util.Objects
import kotlin.math.abs
import kotlin.math.sign

/**
 * timeProvider supplies every timestamp, so it must return positive values: a zero time would read
 * as unset and a negative one as an in-progress mark.
 */
class Lifecycle2<F>(log: Logger2? = null, val logLevel: Int = 2, name: String? = null, val timeProvider: () -> Long = { System.currentTimeMillis() }) : Disposable, Named {

    //Signs denote the state: 0=uninitialised, >0=initialised, <0=initialising or still running.

    private var startedAt = 0L
    private var stoppedAt = 0L
    private var disposedAt = 0L

    // Kept until the next setStarting or setStarted call, because both reset it to null before
    // changing startedAt.
    var startFailure: F? = null
        private set
    var stopFailure: F? = null
        private set

    private val logger = log?.withLevel(logLevel)

    // Public so callers can hold it across several calls; JVM monitors are reentrant, so the
    // methods below can nest under it.
    val lock = Any()
    override val name = name?.takeIf { it.isNotBlank() } ?: "lc"

    enum class State {
        CREATED,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        DISPOSED;

        val activity get() = when(this) {
            STARTED -> Activity2.ACTIVE
            STARTING -> Activity2.ACTIVATING
            else -> Activity2.NOT_ACTIVE
        }

        val isStartingOrStarted get() = this == STARTED || this == STARTING
        val isStoppingOrStopped get() = this == STOPPED || this == STOPPING
    }

    override val disposed: Boolean get() = synchronized(lock) { disposedAt != 0L }

    // A disposed instance is returned as is. Otherwise the copy gets the timestamps and failures,
    // but its own lock, so later changes to either side are not shared.
    fun copy(): Lifecycle2<F> = synchronized(lock) {
        if (disposed) this else Lifecycle2<F>(logger, logLevel, name, timeProvider).also {
            it.startedAt = startedAt
            it.startFailure = startFailure
            it.stoppedAt = stoppedAt
            it.stopFailure = stopFailure
        }
    }

    // Does nothing after disposal. true records a positive start time unless the state is already
    // STARTED; false clears startedAt unconditionally.
    private fun setStarted(started: Boolean) {
        synchronized(lock) {
            if (disposedAt == 0L) {
                startFailure = null
                if (started) {
                    if (state != State.STARTED) {
                        currentTime().let { startedAt = it; logger?.log(logLevel, "__0a18d38555a87911c2bdc8142b8d6a6f__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, it, currentState) }
                    }
                } else {
                    startedAt = 0L
                    logger?.log(logLevel, "__544c687396a580ef161a606ae529263c4ff4c84da6fcdc4791e30552944db513__%s__e24aaba4610ad7f3f5d0180cb562fc4c__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, currentTime(), currentState)
                }
            }
        }
    }

    // Entering only happens from states other than STARTING and STARTED. Leaving clears startedAt
    // only while it is negative, so a finished start time survives setStarting(false).
    fun setStarting(starting: Boolean) {
        synchronized(lock) {
            if (disposedAt == 0L) {
                startFailure = null
                if (starting) {
                    if (!state.isStartingOrStarted) {
                        currentTime().let { startedAt = -it; logger?.log(logLevel, "__bdc5026d8fa5b5d37f1e26c964ddb824__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, it, currentState) }
                    }
                } else {
                    if (startedAt < 0L) {
                        startedAt = 0L
                        logger?.log(logLevel, "__c979d295bbe9811c74a542c26287658272b2db64ebaab929da3b21a734004e87__%s__e24aaba4610ad7f3f5d0180cb562fc4c__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, currentTime(), currentState)
                    }
                }
            }
        }
    }

    // Mirrors setStarted for stoppedAt.
    private fun setStopped(stopped: Boolean) {
        synchronized(lock) {
            if (disposedAt == 0L) {
                stopFailure = null
                if (stopped) {
                    if (state != State.STOPPED) {
                        currentTime().let { stoppedAt = it; logger?.log(logLevel, "__e50aa65c20c58576e06ba5a6cf848495__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, it, currentState) }
                    }
                } else {
                    stoppedAt = 0L
                    logger?.log(logLevel, "__0b10d2bfc1a22ea72c4f979a5984772df7da828ecd242a766a2329cc0c096a59__%s__e24aaba4610ad7f3f5d0180cb562fc4c__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, currentTime(), currentState)
                }
            }
        }
    }

    // Mirrors setStarting for stoppedAt.
    fun setStopping(stopping: Boolean) {
        synchronized(lock) {
            if (disposedAt == 0L) {
                stopFailure = null
                if (stopping) {
                    if (!state.isStoppingOrStopped) {
                        currentTime().let { stoppedAt = -it; logger?.log(logLevel, "__62c089c354eb3666370cc2762f5aa323__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, it, currentState) }
                    }
                } else {
                    if (stoppedAt < 0L) {
                        stoppedAt = 0L
                        logger?.log(logLevel, "__a48512859c9d80a28ff043c2d6ed188c4b5d9816dd8a5026e95df24d80947f8b__%s__e24aaba4610ad7f3f5d0180cb562fc4c__%d__1b98ce22e8b882a24b047a8c7358d911__%s", name, currentTime(), currentState)
                    }
                }
            }
        }
    }

    override fun toString() = "$name=$state"
    val isStarted get() = synchronized(lock) { startedAt > 0L }
    val isStarting get() = synchronized(lock) { startedAt < 0L }
    val isStopped get() = synchronized(lock) { stoppedAt > 0L }
    val isStopping get() = synchronized(lock) { stoppedAt < 0L }
    // Only true when no phase has ever been entered or both marks were cleared.
    val isIdle get() = synchronized(lock) { startedAt == 0L && stoppedAt == 0L }
    val hasStartTime get() = synchronized(lock) { startedAt != 0L }
    val hasStopTime get() = synchronized(lock) { stoppedAt != 0L }

    // Compares magnitudes so that the later phase wins. For example, startedAt=-300 and
    // stoppedAt=200 give STARTING, because 300 is not below 200. Caller must hold lock.
    private val state: State get() =
        when {
            disposedAt != 0L -> State.DISPOSED
            // With both marks negative, startedAt >= stoppedAt means the stop began later: -100
            // against -200 gives STOPPING. Equal positive marks give STOPPED.
            startedAt.sign == stoppedAt.sign -> when (startedAt.sign) {
                0 -> State.CREATED
                1 -> when {
                    startedAt > stoppedAt -> State.STARTED
                    else -> State.STOPPED
                }
                else -> when {
                    startedAt >= stoppedAt -> State.STOPPING
                    else -> State.STARTING
                }
            }
            else -> when (startedAt.sign) {
                0 -> when {
                    stoppedAt > 0L -> State.STOPPED
                    else -> State.STOPPING
                }
                1 -> when (stoppedAt.sign) {
                    0 -> State.STARTED
                    else -> when {
                        // A finished start and a stop in progress: whichever absolute time is
                        // larger decides.
                        startedAt > -stoppedAt -> State.STARTED
                        else -> State.STOPPING
                    }
                }
                else -> when {
                    -startedAt < stoppedAt -> State.STOPPED
                    else -> State.STARTING
                }
            }
        }

    val currentState get() = synchronized(lock) { state }

    val activity get() = currentState.activity

    fun currentTime() = timeProvider()

    // Returns whether a start was already in progress before the call; setStarting(true) leaves
    // the mark unchanged in that case.
    fun beginStarting(): Boolean = synchronized(lock) {
        val starting = startedAt < 0L
        setStarting(true)
        starting
    }

    // The failure is read before setStarting clears it, so the caller gets the previous start
    // failure along with false.
    fun tryStart(): Pair<Boolean, F?> = synchronized(lock) { if (state.isStartingOrStarted) (true to null) else (false to startFailure.also { setStarting(true) }) }

    fun beginStopping(): Boolean = synchronized(lock) {
        val stopping = stoppedAt < 0L
        setStopping(true)
        stopping
    }

    fun tryStop(): Pair<Boolean, F?> = synchronized(lock) { if (state.isStoppingOrStopped) (true to null) else (false to stopFailure.also { setStopping(true) }) }

    // For an in-progress mark c=-1000 at time 1400 this yields 400 elapsed; for finished or unset
    // marks it yields 0.
    private fun currentTimeBy(c: Long): Long = synchronized(lock) { if (c < 0L) currentTime() + c else 0L }

    // Returns the stored timestamp for that phase, not a duration. It gives 0 when the field does
    // not hold that kind of mark, whatever the current state is. DISPOSED may return a negative
    // value.
    fun timeInState(state: State) = synchronized(lock) {
        when (state) {
            State.CREATED -> 0L
            State.STARTING -> startedAt.takeIf { it < 0L }?.let { abs(it) } ?: 0L
            State.STARTED -> startedAt.takeIf { it > 0L } ?: 0L
            State.STOPPING -> stoppedAt.takeIf { it < 0L }?.let { abs(it) } ?: 0L
            State.STOPPED -> stoppedAt.takeIf { it > 0L } ?: 0L
            State.DISPOSED -> disposedAt.takeIf { it != 0L } ?: 0L
        }
    }

    // The block runs with the lock held, so every lifecycle call inside it sees one consistent
    // state.
    fun <T> withLock(block: Lifecycle2<F>.() -> T): T = synchronized(lock) { block(this) }

    // If not already starting or started, marks starting and passes the previous failure to block
    // while the lock is still held.
    fun <T> ifStartedOr(ifStartingOrStarted: T, block: (failure: F?) -> T): T = withLock { if (state.isStartingOrStarted) ifStartingOrStarted else startFailure.also { setStarting(true) }.let(block) }

    // Returns the current state if it is starting or started; otherwise it starts and returns null
    // after block has run.
    fun startWith(block: (failure: F?) -> Unit): State? = withLock { state.takeIf { it.isStartingOrStarted } ?: run { startFailure.also { setStarting(true) }.let(block); null } }

    fun stopWith(block: (failure: F?) -> Unit): State? = withLock { state.takeIf { it.isStoppingOrStopped } ?: run { stopFailure.also { setStopping(true) }.let(block); null } }

    fun <T> ifStoppedOr(ifStoppingOrStopped: T, block: (failure: F?) -> T): T = withLock { if (state.isStoppingOrStopped) ifStoppingOrStopped else stopFailure.also { setStopping(true) }.let(block) }

    // A non-null failure always clears startedAt. startFailure is assigned after setStarted
    // because setStarted nulls it. The stopped mark is cleared only if the start succeeded.
    fun finishStart(failure: F? = null, started: Boolean = failure == null, clearStopped: Boolean = false) = synchronized(lock) { setStarted(started && failure == null); startFailure = failure; if (clearStopped && startedAt > 0L) setStopped(false) }

    // Same ordering as finishStart, applied to the stop side.
    fun finishStop(failure: F? = null, stopped: Boolean = failure == null, clearStarted: Boolean = false) = synchronized(lock) { setStopped(stopped && failure == null); stopFailure = failure; if (clearStarted && stoppedAt > 0L) setStarted(false) }

    /**
     * Sets the stopped state and records the disposal from the stop time, negated if not stopped.
     */
    fun dispose(stopped: Boolean = true) {
        synchronized(lock) {
            // disposedAt is taken from the stop mark that setStopped leaves. When that mark is
            // zero, disposedAt stays 0 and nothing is logged.
            setStopped(stopped)
            (timeInState(State.STOPPED) * if (stopped) 1L else -1L).let { d ->
                disposedAt = d
                logger?.takeIf { d != 0L && it.isLoggable(2) }?.let { l ->
                    l.createEvent("__6b9c8e10f0eedb8aa29b59ad58fd0d27__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__1b98ce22e8b882a24b047a8c7358d911__%s", l.name, d, currentState)?.let { e ->
                        when (e) {
                            is LogEvent -> l.log(l.tag, 2, e)
                            else -> l.log(l.tag, 2, e)
                        }
                    }
                }
            }
        }
    }

    // The pair is computed before setStarted changes startedAt. From startedAt=-1000 at time 1400
    // it returns (false, 400) and then stores 1400.
    fun startAndMeasure(clearStopped: Boolean = false) = synchronized(lock) { ((startedAt > 0L) to currentTimeBy(startedAt)).also { setStarted(true); if (clearStopped) setStopped(false) } }

    fun stopAndMeasure(clearStarted: Boolean = false) = synchronized(lock) { ((stoppedAt > 0L) to currentTimeBy(stoppedAt)).also { setStopped(true); if (clearStarted) setStarted(false) } }

    // Compares only the signs of the three marks, so two instances in the same phases are equal
    // whatever their times.
    override fun equals(other: Any?) = other is Lifecycle2<*> && (other === this || (disposedAt.sign == other.disposedAt.sign && startedAt.sign == other.startedAt.sign && stoppedAt.sign == other.stoppedAt.sign))

    // Omits disposedAt, which is still consistent with equals, since equal objects have equal
    // start and stop signs.
    override fun hashCode() = Objects.hash(startedAt.sign, stoppedAt.sign)

    // Only STARTED counts as ACTIVE; STOPPING and all other states map to NOT_ACTIVE.
    enum class Activity2 {
        ACTIVE, ACTIVATING, NOT_ACTIVE;
        val isActive get() = this != NOT_ACTIVE
    }
}
