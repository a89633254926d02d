/*
 * Declares Holder, a public class with no members or state.
 */
package io.renbeza.client.meta.log

public class Holder
