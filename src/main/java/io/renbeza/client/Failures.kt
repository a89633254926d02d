/*
 * Integer codes compared against Failure.code, for example by hasCode and hasFailureCode. Each
 * value is distinct. Only ABORTED is tied to a behaviour here: it is the code every AbortException
 * matches.
 */
package io.renbeza.client

/**
 * Codes of a [Failure.code].
 */
object Failures {
    const val UNKNOWN_ERROR = 1
    const val QUARANTINED = 250
    const val ATTESTATION = 700
    const val RENBEZA_MAINTENANCE = 999

    /**
     * Code matched by any [AbortException].
     */
    const val ABORTED = 800

    const val CANCELLED = 900

    const val INVALID_USAGE = 310
    const val INSUFFICIENT_PRIVILEGES = 300

    const val INVALID_ARGUMENT = 320

    const val INVALID_STALE = 330

    const val INVALID_THREAD = 315

    const val CLIENT_EXISTS = 100
    const val CLIENT_DOES_NOT_EXIST = 110
    const val CLIENT_INVALID_INTEGRATOR = 120

    const val RENBEZA_NO_APP = 400

    const val RENBEZA_NOT_READY = 420

    /**
     * The RENBEZA_ codes are not declared in numeric order: 420 comes before 410, and 440 before
     * 430. Any range check should therefore use the values, not the declaration order.
     */
    const val RENBEZA_CANNOT_CONNECT = 410

    const val RENBEZA_CONNECTION_LOST = 440

    const val RENBEZA_BUSY = 430

    const val RENBEZA_ERROR = 450
    const val RENBEZA_ERROR_MODULE = 460
    const val RENBEZA_COMMUNICATION_ERROR = 470
    const val RENBEZA_CONNECTION_ERROR = 480
    const val RENBEZA_DISCONNECT = 490

    const val NO_REQUEST_ID = 500

    const val TIMEOUT = 600
    const val NETWORK = 550
    const val NO_CONNECTIVITY = 540
    const val INVALID_ANDROID_VERSION = 10
    const val UNSUPPORTED_VERSION = 200
}
