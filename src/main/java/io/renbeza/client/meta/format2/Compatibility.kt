package io.renbeza.client.meta.format2

/** Marks a member whose value fills the receipt fields named by [field] (see [ReflectiveScanner]). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class Compatibility(vararg val field: String)
