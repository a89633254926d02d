package io.renbeza.client.meta.format3

/** A trait that holds a custom value. */
public interface Valued<T> {

    /**
     * Pad styles return their MaskSegment here, typed as Any.
     */
    public val value: T

}
