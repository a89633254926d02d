package io.renbeza.client.meta.action

/**
 * Subscribes a method of an ActionReceiver's scope to the action [action] (the method's name when
 * blank), collated with relative priority [collate].
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CollateAnnotation(val action: String = "", val collate: Int = 0)

/** Subscribes a method to the inverse (reply) of the action [action] (the method's name when blank). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CollateAnnotationAlt(val action: String = "")

/** A subscription that runs once ([once]) and is then dropped. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RunOnce(val once: Boolean = true)

/**
 * How the action's module is reached ([mode]); [start] names the component class started for it
 * (the action's start context).
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ConnectAnnotation(val mode: ConnectMode = ConnectMode.START, val start: String = "")
