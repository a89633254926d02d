package io.renbeza.client.meta.action

/**
 * Handles a failed action by throwing its exception.
 */
interface Thrower {

    /**
     * Throws the given exception.
     *
     * @param scope the scope of the failure
     * @param ae the exception to throw
     */
    fun fail(scope: Any?, ae: MessageException): Unit {
        // By default scope is ignored and ae is rethrown unchanged.
        throw ae
    }

}
