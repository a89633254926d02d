/*
 * Subtracts the time elapsed since the timestamp's device time; a null serverTime yields null.
 */
package io.renbeza.client.meta.util

fun ServerTimestamp?.toDeviceTime(serverTime: Long?): Long? =
        serverTime?.minus(this?.deviceDelta() ?: 0L)
