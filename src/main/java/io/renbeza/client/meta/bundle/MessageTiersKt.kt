/*
 * Maps a message origin or a message exception to the REMOTE or LOCAL tier, and checks a possibly
 * null message's protocol against a minimum, with a null message never counting as same or newer.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.Tier
import io.renbeza.client.meta.bundle3.Message
import io.renbeza.client.meta.bundle3.MessageException
import io.renbeza.client.meta.bundle3.MessageOrigin
import io.renbeza.client.meta.bundle3.ProtocolVersion

fun MessageOrigin.origin() = if (remote) Tier.REMOTE else Tier.LOCAL
fun MessageException.origin() = if (isRemote()) Tier.REMOTE else Tier.LOCAL

/** Checks if message protocol is same or newer than [protocol]. */
fun Message?.isSameOrNewer(protocol: ProtocolVersion) = this != null && this.protocol >= protocol
