/*
 * Lets implementers take targets as a name-to-target map instead of an app set.
 */
package io.renbeza.client

import android.content.Context

fun interface RenbezaOnTargets : RenbezaOnTargetApps
{

    fun onTargets( context : Context, targets : Map<String, RenbezaTarget>, callback : RenbezaOnTargetsCallback )

    override fun onTargets( context : Context, targetApps : Set<RenbezaTargetApp>, callback : RenbezaOnTargetsCallback )
    {
        // Converts the set with toRenbezaTargets, then delegates.
        onTargets( context, targetApps.toRenbezaTargets(), callback )
    }

}
