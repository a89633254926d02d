/*
 * Sequence 5 prints as "5=>" when not a reply and "<=5" when a reply.
 */
package io.renbeza.client.meta.bundle3

data class SequenceTag(val sequenceNumber:Int, val isReply:Boolean) {
    override fun toString() : String {
        return if (isReply) "<=$sequenceNumber" else "$sequenceNumber=>"
    }
}
