package io.renbeza.client.meta.bundle

/**
 * The known values of a constant type by name; ConstantRegistry resolves a name here before it
 * makes a placeholder ([ConstantValue]).
 */
internal interface KeyedRegistry<T> {

    val entries: Map<String, T>
}
