/*
 * Four size levels a Chunk can hold as its volume.
 */
package io.renbeza.client.meta.bundle3

enum class VolumeSize {
    NORMAL,
    SMALL,
    LARGE,
    TINY
}
