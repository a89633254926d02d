package io.renbeza.client.meta.util

/**
 * Something that knows the process it belongs to.
 */
public interface ProcessHolder {

    /**
     * The process this holder belongs to, or `null`.
     */
    public val processInfo: ProcessInfo?

}
