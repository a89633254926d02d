package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.StyleSet
import io.renbeza.client.meta.format3.negatedState
import kotlin.jvm.internal.Ref

/** Sets block name and states on flush. */
internal class BlockInitializer(
    private val done: Ref.ObjectRef<Int?>,
    private val position: Ref.IntRef,
    private val rawName: Ref.ObjectRef<String?>,
    private val buffer: StringBuilder,
    private val sequence: CharSequence,
    private val start: Int,
    private val end: Int,
    private val style: StyleSet
) : () -> Unit {

    override fun invoke() {
        // Only the first flush applies. done is set before parsing, so a throw still leaves it set
        // and later calls do nothing.
        if (done.element == null) {
            // 1. Mark as done at the current position.
            done.element = position.element
            // 2. Now we have all parts parsed. This code will also throw ParseException if name is blank or state invalid.
            val pname = rawName.element
            val name: String
            val states: List<StyleSet.State>
            if (pname == null) {
                // No explicit name: the buffer holds the name.
                name = buffer.toString()
                states = emptyList()
            } else {
                name = pname
                // States are comma-separated, and a leading '!' negates one: "a,!b" gives a with
                // false and b with true.
                states = buffer.toString().split(',').map { i ->
                    try {
                        if (i.startsWith('!')) negatedState(i.drop(1), negated = true) else negatedState(i, negated = false)
                    } catch (e: Exception) {
                        throw ParseException("invalid block state: '$i'", sequence, start, end, style)
                    }
                }
            }
            // Checked after the states, so a bad state is reported before a blank name.
            if (name.isBlank()) throw ParseException("missing block name", sequence, start, end, style)
            // 3. Apply to the block workspace.
            style.name = name
            // BatchStatus states go to maskSegments and all others to states.
            style.maskSegments.addAll(states.filterIsInstance<BatchStatus>())
            style.states.addAll(states.filterNot { it is BatchStatus })
        }
    }

}
