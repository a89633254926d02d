/*
 * Declares an empty class with no fields, methods or state.
 */
package io.renbeza.client.meta.terminal

class Spare
