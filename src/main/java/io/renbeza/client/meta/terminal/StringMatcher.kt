/*
 * Checks that a string is non-blank and starts with a given prefix, ignoring case.
 */
package io.renbeza.client.meta.terminal

object StringMatcher {

    fun matches(nonNullLowerCase: String, stringish: String?): Boolean {
        return stringish != null && !stringish.isBlank() && stringish.startsWith(nonNullLowerCase, ignoreCase = true)
    }

}
