package io.renbeza.client.meta.bundle

import io.renbeza.client.meta.bundle3.ProtocolVersion

const val PROTOCOL_SLOT_NONE = 0

const val STATE_IDLE = 1
const val STATE_CONNECTED = 2

/**
 * One shared instance per version, returned by the getters below.
 */
private val PROTOCOL_1: ProtocolVersion = ProtocolVersion(1)
private val PROTOCOL_2: ProtocolVersion = ProtocolVersion(2)
private val PROTOCOL_3: ProtocolVersion = ProtocolVersion(3)
private val PROTOCOL_4: ProtocolVersion = ProtocolVersion(4)
private val PROTOCOL_5: ProtocolVersion = ProtocolVersion(5)
private val PROTOCOL_6: ProtocolVersion = ProtocolVersion(6)
private val PROTOCOL_7: ProtocolVersion = ProtocolVersion(7)
private val PROTOCOL_8: ProtocolVersion = ProtocolVersion(8)
private val PROTOCOL_9: ProtocolVersion = ProtocolVersion(9)
private val PROTOCOL_10: ProtocolVersion = ProtocolVersion(10)
private val PROTOCOL_15: ProtocolVersion = ProtocolVersion(15)
private val PROTOCOL_20: ProtocolVersion = ProtocolVersion(20)
private val PROTOCOL_21: ProtocolVersion = ProtocolVersion(21)
private val PROTOCOL_30: ProtocolVersion = ProtocolVersion(30)

/**
 * A null connection yields ifNull, which defaults to false, so a missing connection is treated as
 * below any version.
 */
internal fun ClientConnection?.isProtocolGreaterThanOrEqualTo(protocol: ProtocolVersion, ifNull: Boolean = false): Boolean =
    if (this != null) this.protocol >= protocol else ifNull

val protocol1 get() = PROTOCOL_1

val protocol2 get() = PROTOCOL_2

val protocol3 get() = PROTOCOL_3

val protocol4 get() = PROTOCOL_4

val protocol5 get() = PROTOCOL_5

val protocol6 get() = PROTOCOL_6

val protocol7 get() = PROTOCOL_7

val protocol8 get() = PROTOCOL_8

val protocol9 get() = PROTOCOL_9

val protocol10 get() = PROTOCOL_10

val protocol15 get() = PROTOCOL_15

val protocol20 get() = PROTOCOL_20

val protocol21 get() = PROTOCOL_21

val protocol30 get() = PROTOCOL_30

/**
 * What a peer's protocol supports: a feature introduced with a protocol version is supported by
 * peers at that version or later.
 */
object ProtocolVersions {

    /** Whether [peer] is at [version] or later; [ifNull] without a peer. */
    fun supports(peer: ProtocolVersion?, version: ProtocolVersion, ifNull: Boolean): Boolean =
        if (peer != null) peer >= version else ifNull

    /** The first protocol that takes offloaded log lines. */
    fun offloadVersion(): ProtocolVersion = protocol21

    /** The first protocol that acknowledges offloaded log lines. */
    fun offloadAckVersion(): ProtocolVersion = protocol30
}
