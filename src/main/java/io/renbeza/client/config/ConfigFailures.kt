@file:JvmName("ConfigUtil")
@file:JvmMultifileClass

package io.renbeza.client.config

/** Lowest failure code of the configuration-specific failures. */
const val CONFIG_FAILURE_CODE_MIN = 2000

/** Highest failure code of the configuration-specific failures. */
const val CONFIG_FAILURE_CODE_MAX = 2999

/**
 * Static Renbeza-specific failure codes associated with configuration
 * operations.
 *
 * The [CONFIG_FAILURE_CODE_MIN] to [CONFIG_FAILURE_CODE_MAX] range of failure
 * codes identifies configuration-specific failures.
 *
 * @see ConfigManager
 */
object ConfigFailures {

    /** @see LOGIN_INVALID_CREDENTIALS */
    @Deprecated("As of 1.5.3, use LOGIN_INVALID_CREDENTIALS", ReplaceWith("LOGIN_INVALID_CREDENTIALS"))
    const val LOGIN_FAILED = 2000

    /**
     * Has the same value, 2000, as the deprecated LOGIN_FAILED, so code checking either constant
     * matches the same failure.
     */
    const val LOGIN_INVALID_CREDENTIALS = 2000

    const val LOGIN_INCOMPLETE = 2200

    const val LOGIN_LOCKED = 2100

    const val LOGIN_FAILURE = 2300

    /**
     * Declaration order does not follow the codes: STORE_NOT_FOUND (2400) is below
     * TERMINALS_DEPLETED (2500). All codes stay within 2000 to 2999.
     */
    const val TERMINALS_DEPLETED = 2500
    const val STORE_NOT_FOUND = 2400
    const val TERMINAL_NOT_FOUND = 2550

    const val CONFIGURATION_REQUIRED = 2950
    const val CONFIGURATION_EXPIRED = 2960

    const val AUTHENTICATION_REQUIRED = 2900
}
