package com.veltevel

/** No-op completion callback used when printing a shared sale receipt. */
internal object NoOpCallback : () -> Unit {
    /**
     * Does nothing; it fills a required completion callback.
     */
    override fun invoke() {}
}
