/*
 * Declares an empty public class with no members or behavior.
 */
package io.renbeza.client.meta.dispatch

public class Empty
