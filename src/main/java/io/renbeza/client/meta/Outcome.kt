package io.renbeza.client.meta

/**
 * Chosen through Compatibility.outcome, which defaults to SUPPORTED. Reordering the constants
 * changes their ordinals.
 */
public enum class Outcome {

    /**
     * Call the function as expected.
     * */
    SUPPORTED,

    /**
     * Fail the request.
     */
    FAILURE,

    /**
     * Call the request but make no assumptions about the support. Usually means
     * that is depends on another policy like failure.
     */
    UNSUPPORTED,

    /**
     * Just call the default value of the return type instead.
     */
    DEFAULT,

    /**
     * Just call return null.
     */
    NULL

}
