/*
 * Packs a message id, protocol and sequence tag into Message.what, arg1 and arg2, and unpacks them
 * again.
 */
package io.renbeza.client.meta.request

import android.os.Message
import io.renbeza.client.meta.bundle3.MessageId
import io.renbeza.client.meta.bundle3.fromInt
import io.renbeza.client.meta.bundle3.pack
import io.renbeza.client.meta.bundle3.ProtocolVersion
import io.renbeza.client.meta.bundle3.SequenceTag
import kotlin.math.abs

const val logTag = "msg"

// Version in the low 16 bits, format in the high 16 bits.
fun writeProtocol(message: Message, protocol: ProtocolVersion) {
    // Example: format 1, version 2 gives 65538. The version must stay within 0..32767 to read back
    // unchanged.
    message.arg1 = (protocol.format shl 16) or protocol.version
}

// Replies carry a negative sequence number.
fun writeSequence(message: Message, sequence: SequenceTag) {
    message.arg2 = if (sequence.isReply) -sequence.sequenceNumber else sequence.sequenceNumber
}

fun readId(message: Message): MessageId {
    return message.what.fromInt()
}

fun writeId(message: Message, id: MessageId) {
    message.what = id.pack()
}

fun readProtocol(message: Message): ProtocolVersion {
    val arg = message.arg1
    // toShort sign-extends the low half while ushr returns the high half unsigned, so 65538 reads
    // back as version 2, format 1.
    return ProtocolVersion(arg.toShort().toInt(), arg ushr 16)
}

fun readSequence(message: Message): SequenceTag {
    // A reply with sequence 0 has no sign to carry, so it reads back as a non-reply.
    return SequenceTag(abs(message.arg2), message.arg2 < 0)
}
