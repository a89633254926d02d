package io.renbeza.client.meta.bundle

/**
 * The fourteen protocol versions a client connection offers, lowest first: the shared instances of
 * ProtocolVersions.kt (1 to 10, 15, 20, 21, 30).
 */
internal object Protocols {
    val S1 = protocol1
    val S2 = protocol2
    val S3 = protocol3
    val S4 = protocol4
    val S5 = protocol5
    val S6 = protocol6
    val S7 = protocol7
    val S8 = protocol8
    val S9 = protocol9
    val S10 = protocol10
    val S11 = protocol15
    val S12 = protocol20
    val S13 = protocol21
    val S14 = protocol30
}
