package io.renbeza.client.meta

/**
 * Chosen through Compatibility.operator, which defaults to GreaterThan. It compares the target
 * version with the declared version.
 */
public enum class RenbezaSdk {

    /**
     * Target version is lower than declared value.
     * */
    LessThan,

    /**
     * Target version is lower than or equal to the declared value.
     * */
    LessOrEqualThan,

    /**
     * Target version is greater than the declared value.
     * */
    GreaterThan,

    /**
     * Target version is greater than or equal to the declared value.
     * */
    GreaterOrEqualThan

}
