/*
 * Tracks whether the app has a resumed activity, registering itself for activity and component
 * callbacks as soon as it is built and unregistering on dispose. A resume stores the activity
 * weakly with a timestamp. A pause, stop or destroy of that same activity clears it. Each change
 * is logged and pushed to observers, which are lambdas that return true once they are done. Before
 * any lifecycle event arrives, the resumed state comes from the client options.
 */
package io.renbeza.client.meta.dispatch

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import io.renbeza.client.meta.logging.LogEvent
import io.renbeza.client.meta.util.formatDefault
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

internal class ActivityTracker(private val client: RenbezaClient) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2, Disposable {

    /**
     * Set only by dispose and never reset.
     */
    override var disposed = false
        private set

    private val clientOptions = client.clientOptions
    private val application = clientOptions.application

    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    @Volatile
    private var resumedAt: Long? = null

    @Volatile
    private var pausedAt: Long? = null

    /**
     * Concurrent set keyed by the lambda instance itself, so removeObserver needs the same object
     * that was added.
     */
    private val observers = Collections.newSetFromMap(ConcurrentHashMap<(isResumed: Boolean?, unsubscribed: Boolean, initial: Boolean) -> Boolean, Boolean>())

    init {
        application.registerActivityLifecycleCallbacks(this)
        application.registerComponentCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) = onActivityGone(activity)
    override fun onActivityPaused(activity: Activity) = onActivityGone(activity)
    override fun onActivityStopped(activity: Activity) = onActivityGone(activity)

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        resumedAt = System.currentTimeMillis()
        if (pausedAt == null) pausedAt = resumedAt
        notifyResumedChange()
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onConfigurationChanged(config: Configuration) {
        val log = client.log
        // A null message from createMessage is dropped rather than logged.
        if (log?.isLoggable(3) == true) {
            val message = log.createMessage("Configuration change: %s -> %s", config, client)
            if (message is LogEvent) log.log(log.tag, 3, message)
            else if (message != null) log.log(log.tag, 3, message)
        }
    }

    override fun onLowMemory() {
    }

    override fun onTrimMemory(level: Int) {
        val clientManager = client.clientManager
        // TRIM_MEMORY_COMPLETE is the highest standard level, so for example level 80 with no
        // processing under way reports "trim-memory:80"; lower levels do nothing.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE && !clientManager.processing) {
            clientManager.reportDisconnect("android", "trim-memory:$level")
        }
    }

    /**
     * Example: resume A, then pause A clears it and notifies; the stop of A that follows finds no
     * current activity and pausedAt set, so it returns without a second notification.
     */
    private fun onActivityGone(activity: Activity) {
        if (currentActivity() == activity) {
            activityRef?.clear()
            activityRef = null
            resumedAt = null
        } else if (pausedAt != null) {
            return
        } else {
            pausedAt = System.currentTimeMillis()
        }
        notifyResumedChange()
    }

    // an observer that is done on its initial call is not kept
    fun addObserver(observer: (isResumed: Boolean?, unsubscribed: Boolean, initial: Boolean) -> Boolean): Boolean =
        isResumed().run { if (!notifyObserver(observer, this, false, true)) { observers.add(observer); true } else false }

    /**
     * With emit, the removed observer gets one last call with unsubscribed=true, which
     * notifyObserver does not treat as a request to remove it again.
     */
    fun removeObserver(observer: (isResumed: Boolean?, unsubscribed: Boolean, initial: Boolean) -> Boolean, emit: Boolean = false) {
        observers.remove(observer)
        if (emit) notifyObserver(observer, isResumed(), true)
    }

    /**
     * A true result ends the subscription, except on the unsubscribe call itself.
     */
    fun notifyObserver(observer: (isResumed: Boolean?, unsubscribed: Boolean, initial: Boolean) -> Boolean, resumed: Boolean?, unsubscribed: Boolean, initial: Boolean = false): Boolean =
        observer(resumed, unsubscribed, initial).also { if (it && !unsubscribed) removeObserver(observer) }

    private fun notifyResumedChange() {
        val isResumed = isResumed()
        val log = client.log
        // No known last update counts as recent, so changes are logged unless the last update is
        // five or more minutes old.
        val withinLastMinutes = client.clientManager.sinceLastUpdate(TimeUnit.MINUTES)?.let { it < 5 } ?: true
        if (log != null && withinLastMinutes && log.isLoggable(3)) {
            val message = log.createMessage("Resumed change: '%s' -> %s: %s", resumedLabel(isResumed), currentActivity(), client)
            if (message is LogEvent) log.log(log.tag, 3, message)
            else if (message != null) log.log(log.tag, 3, message)
        }
        // Iterates a snapshot so observers removed or added during the loop don't change who gets
        // this change.
        for (observer in observers.toList()) {
            notifyObserver(observer, isResumed, false)
        }
    }

    fun currentActivity() = activityRef?.get()

    // until the first lifecycle event is seen, the client options tell whether the app is resumed
    fun isResumed(): Boolean? = if (pausedAt != null) resumedAt != null else clientOptions.resumed

    /**
     * Null when no activity is resumed or the activity has been collected.
     */
    fun currentComponentName() = currentActivity()?.componentName

    /**
     * Observers are dropped without a final call, and pausedAt is kept, so afterwards isResumed
     * reports false if any event was seen.
     */
    override fun dispose(clear: Boolean) {
        disposed = true
        resumedAt = null
        activityRef?.clear()
        activityRef = null
        observers.clear()
        application.unregisterActivityLifecycleCallbacks(this)
        application.unregisterComponentCallbacks(this)
    }

    override fun toString(): String = formatDefault(this, resumedLabel(isResumed()), resumedAt)

    /**
     * Gives "?" for unknown, "F" for resumed and "B" otherwise.
     */
    fun resumedLabel(resumed: Boolean? = isResumed()): String = if (resumed == null) "?" else if (resumed) "F" else "B"

}
