package io.renbeza.client.meta.action

import io.renbeza.client.meta.util.Affiliation
import java.lang.reflect.Method

/**
 * Resolves the actions of the annotated methods of a receiver's scope, and names the extras an
 * action travels with.
 */
internal object ActionResolver {

    /** The extra holding the qualified action. */
    const val actionKey = "action"

    /** The extra holding the action's sequence. */
    const val sequenceKey = "sequence"

    fun action() = actionKey

    fun sequence() = sequenceKey

    /** Whether action keys are hashed (Message2.key); they are used as they are. */
    fun useHashedKeys(): Boolean = false

    /** A holder that already had a callback collates a second request instead of sending it. */
    fun isCollated(listener: RequestRouter.CallbackHolder<*>?): Boolean = listener != null && listener.callbackCount > 1

    /**
     * The action a method subscribes to, in [module] for [affiliation], and the annotation that
     * decides whether it runs once; (null, null) for a method without action annotations.
     */
    fun resolve(method: Method, module: String, affiliation: Affiliation, inverse: Boolean): Pair<Message2?, Annotation?> {
        val collate = method.getAnnotation(CollateAnnotation::class.java)
        val alt = method.getAnnotation(CollateAnnotationAlt::class.java)
        if (collate == null && alt == null) return null to null
        val connect = method.getAnnotation(ConnectAnnotation::class.java)
        val name = (collate?.action ?: alt?.action).takeUnless { it.isNullOrBlank() } ?: method.name
        val action = Message2(module, affiliation, name,
            start = connect?.start?.takeUnless { it.isBlank() },
            connect = connect?.mode ?: ConnectMode.START)
        val resolved = if ((alt != null) != inverse) action.inverse else action
        return resolved to (method.getAnnotation(RunOnce::class.java) ?: collate ?: alt)
    }
}

/** The extras an action travels with (RequestRouter.buildEnvelope / restoreCall). */
internal object ExtraKeys {
    fun affiliation() = "affiliation"
    fun timeout() = "timeout"
    fun time() = "time"
    fun processId() = "pid"
    fun processName() = "process"
    fun exception() = "exception"
}
