/*
 * Declares an empty internal class with no members or behavior.
 */
package io.renbeza.client.meta.log

internal class LoggingHelper
