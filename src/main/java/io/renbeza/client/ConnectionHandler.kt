/*
 * Keeps the old name as an empty ClientHandler subtype; ERROR-level deprecation makes any use fail
 * to compile.
 */
package io.renbeza.client

@Deprecated("As of 1.4.4, use ClientHandler", ReplaceWith("ClientHandler"), DeprecationLevel.ERROR)
interface ConnectionHandler: ClientHandler {
}
