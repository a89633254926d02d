/*
 * Lets a Privilege be destructured into its name and unknown values.
 */
@file:JvmName("ClientUtil")
@file:JvmMultifileClass

package io.renbeza.client

operator fun Privilege.component1() = name

operator fun Privilege.component2() = unknown
