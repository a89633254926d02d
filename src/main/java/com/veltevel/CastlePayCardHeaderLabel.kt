/*
 * Builds a card header label from a resolved socket host by putting the host first and its source
 * label in parentheses.
 */
package com.veltevel

import com.veltevel.data.castlepay.CastlePaySocketHost

internal object CastlePayCardHeaderLabel : (CastlePaySocketHost.Resolved) -> CharSequence {
                override fun invoke(resolved: CastlePaySocketHost.Resolved): CharSequence =
                    "${resolved.host} (${resolved.source.label})"
            }
